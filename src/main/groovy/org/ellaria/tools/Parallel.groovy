/*
 * Runs external commands as child processes and collects their standard output and error without
 * letting the child block on full pipes. Each executable, shell or ssh call builds a new Parallel
 * that shares this binding, starts the command through its execute method, and starts reader
 * threads that feed lists, closures or files. An optional writer thread feeds standard input. The
 * caller must later call end, which joins the readers, waits for the process, reports the results
 * through the message closure and keeps the exit code. Shell and ssh calls wrap the command in an
 * argument list for the configured shell or for ssh.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

/**
 * Used to execute commands without hanging
 *     p = new Parallel(binding, [log:false])  // disable messages from this object.
 *     q = p.executable("exe.ksh")  // runs in a new Parallel
 *     q.end()  // wait for it to end
 *     
 *     Command can be a Collection or any Object.  The command needs an execute method producing a Process.
 *     
 *     The message Closure is called with a tag and a text.
 *     
 *     Example closure for the messages
 *         { tag, text -> println text.replaceAll(/\n/, "") }
 */
class Parallel {
    protected GantBinding binding
    protected Process process
    protected Thread outThread
    protected Thread errorThread
    /**
     * Filled by the output reader thread unless outProcessing or outFile replaces it, and replaced
     * with a new list at each start; read it only after end has joined that thread.
     */
    protected ArrayList outList = []
    protected ArrayList errorList = []
    protected Closure message
    protected Map parameters
    protected Object command
    /**
     * Stays null until end runs or the start fails; a failed start leaves FAIL_EXCEPTION here.
     */
    protected Integer returnCode
    /**
     * Used both when execute throws and when end finds no process, so callers cannot tell these
     * two cases apart by the code alone.
     */
    protected final int FAIL_EXCEPTION = -99


    /**
     * @param binding, its variables may provide the message closure
     * @param parameters.  used processing outFile, errorFile, message, shell, shellOption, tag, outProcessing, errorProcessing, standardInput, log
     */
    Parallel(GantBinding binding = null, Map parameters = null){
        this.binding = binding
        // Groovy treats an empty map as false, so an empty map is swapped for a fresh one; a
        // non-empty map is kept as the same object, and later writes (shell, shellOption, tag,
        // log) change the caller's map.
        this.parameters = (parameters ? parameters : [:])
        // The parameters entry wins over a binding variable named message; if neither is a
        // Closure, the standard closure from Helper is used.
        def message = this.parameters.message ?: binding?.variables?.message
        this.message = (message instanceof Closure ? message : Helper.getStandardMessageClosure())
        def isWindows = (System.properties.'os.name'.contains("Windows"))
        // Defaults are filled only when no String is given, so "cmd" with "/c" on Windows and "sh"
        // with "-c" elsewhere; a non-String value is overwritten.
        if (!(this.parameters.shell instanceof String)){
            this.parameters.shell       = (isWindows ? "cmd" : "sh") 
        }
        if (!(this.parameters.shellOption instanceof String)){
            this.parameters.shellOption = (isWindows ? "/c"  : "-c")
        }
    }


    /**
     * @return the process returned from the execute method.  null when it was not started or has ended.
     */
    Process getProcess (){
        return process
    }
    

    /**
     * Allow for specific messages to be sent to the user.
     * Closure signature: { tag, text -> }
     *     where tag is a String 
     * @param message  a Closure
     */
    void setMessageClosure(Closure message){
        this.message = message
    }
    
    
    /**
     * Defines if messages are sent when the process starts and ends
     * 
     * @return boolean 
     */
    boolean getLog(){
        // A missing log entry counts as true here, but startProcess and end send their messages
        // only when log is exactly true.
        return (parameters.log != false)
    }


    /**
     * @param log default is true
     */
    void setLog(boolean log){
        parameters.log = log
    }

    
    /**
     * @return the remembered return code
     */
    Integer getReturnCode (){
        return returnCode
    }
    
    protected Parallel startProcessWithNew(Map parameters, Object command, String tag){
        // The child gets its own Parallel with fresh lists and return code, so the caller can run
        // several commands at once and end each one separately.
        def p = new Parallel(this.binding, parameters)
        // The tag is stored so that end can label its final log message.
        p.parameters.tag = tag
        p.command = command
        p.startProcess(command, tag)
        p
    }
    

    /**
     * Start the process
     * 
     * @param command all methods should have an executable form.
     * @param tag mode defining the process.  used in message.
     * @return this Parallel
     */
    protected Parallel startProcess(Object command, String tag){
        // New lists at each start keep output from an earlier run out of this run's results.
        errorList = []
        outList = []
        // The command is logged before it is executed, so the message also appears when execute
        // fails.
        if (parameters.log == true) message(tag, command)
        try{
            // When both streams go to one file, it is emptied once here and both writers append to it
            def sharedFile = parameters.outFile && parameters.errorFile == parameters.outFile
            if (sharedFile) new File(parameters.outFile).write('')
            process = command.execute()
            // set up the output data capture/processing
            if (!(parameters.outFile != null && parameters.outFile != "")){
                Closure outProcessing = parameters["outProcessing"] ?: { outList.add(it) }
                // Reading on a separate thread drains the pipe while the process runs; without it,
                // a process that writes a lot can fill the pipe and wait forever.
                outThread     = Thread.start { new InputStreamReader(process.in).eachLine(outProcessing) }
            } else {
                outThread     = Thread.start {
                                    def writer = null
                                    try{
                                        // newWriter without an append flag truncates any file that
                                        // already exists; a file shared with the errors is appended to line by line.
                                        writer  =  new File(parameters.outFile).newWriter(sharedFile)
                                        new InputStreamReader(process.in).eachLine{ line -> writer.writeLine(line); if (sharedFile) writer.flush() }
                                    } catch (IOException exception){
                                        message("error", "Exception when creating out file ${parameters.outFile}. ${exception.toString()}")
                                    } finally {
                                        writer?.close()
                                    }
                                }
            }
            
            // set up the error data capture/processing
            if (!(parameters.errorFile != null && parameters.errorFile != "")){
                Closure errorProcessing = parameters["errorProcessing"] ?: {errorList.add(it)}
                errorThread   = Thread.start { new InputStreamReader(process.err).eachLine(errorProcessing) }
            }else {
                errorThread   = Thread.start {
                                    def writer = null
                                try{
                                        // append only when both files are the same
                                        writer  =  new File(parameters.errorFile).newWriter(sharedFile)
                                        new InputStreamReader(process.err).eachLine{ line -> writer.writeLine(line); if (sharedFile) writer.flush() }
                                } catch (IOException exception){
                                       message("error", "Exception when creating out file ${parameters.errorFile}. ${exception.toString()}")
                                } finally {
                                    writer?.close()
                                }
                            } 
            }

            // Input is written on its own thread so that a large input cannot stall start while
            // the process is not reading yet.
            if (parameters.standardInput != null){
                Thread.start{
                    def writer = null
                    try{
                        writer = new PrintWriter(new BufferedOutputStream(process?.out))
                        // A Collection is written one item per line, so ["a", "b"] sends "a\nb\n";
                        // any other value is sent through toString with no added newline.
                        if (parameters.standardInput instanceof Collection ){
                            parameters.standardInput.each{ line -> writer << line + "\n"}
                        } else {
                            writer << parameters.standardInput.toString()
                        }
                    } catch (IOException exception){
                        message("error", "Exception when handling standardInput. ${exception.toString()}")
                    } finally {
                        try{
                            // Closing the writer closes the process's standard input, which
                            // signals end of input to commands that read until EOF.
                            writer?.close()
                        } catch (Exception ignore){}
                    }
                }
            }
        } catch (Exception exception){
            // Any start failure is reported and not thrown, so callers must check getReturnCode or
            // end's result.
            message("error", "Exception starting a parallel process. ${exception.toString()}. Command: ${command}")
            returnCode =FAIL_EXCEPTION
        }
        this
    }
    
    
    /**
     * !!! Need to call the end method, or there will be zombie processes.
     * 
     * @return if the process is complete
     */
    boolean isComplete(){
        try{
            // exitValue throws IllegalThreadStateException while the process still runs; a null
            // process, whether never started or already ended, counts as complete.
            if (process != null) process.exitValue()
            return true
        } catch (IllegalThreadStateException ignore){
            return false
        }
    }

    
    /**
     * This must be called to remove the zombie process.
     * Waits for the threads and the process and prints the results.   
     * This will remember the returned return code, getReturnCode.
     * 
     *    parameters.errorFile   null means to the error list
     *    parameters.outFile     null means to the out list
     * 
     * @param print flag control this will print the results
     * @return the return code
     */
    int end(boolean print){
        // Stays FAIL_EXCEPTION (-99) when there is no process, for example after a failed start or
        // a second call to end.
        def result = FAIL_EXCEPTION
        if (process != null){
            //consume the data
            outThread.join()
            errorThread.join()
            // wait for the process to end
            result = process.waitFor()
            // Clearing the process makes a repeated end take the error branch and return -99, and
            // makes isComplete return true.
            process = null // avoid repeat
            if (print){
                printOutList()
                printErrorList()
            }
            // For output sent to files, only the file names are reported, under the tags "listing"
            // and "errlist".
            if (parameters.outFile != null && parameters.outFile != ""){
                message("listing", parameters.outFile)
            }
            if (parameters.errorFile != null && parameters.errorFile != ""){
                message("errlist", parameters.errorFile)
            }
            if (parameters.log == true) message(parameters.tag, result + " - " + command)
        } else {
            message("error", "Attempt to end when the process is null") 
        }
        // Kept for getReturnCode, including the -99 of the error branch.
        returnCode = result
        result
    }
    
    
    /**
     * @return List place holder for output
     */
    List getOutList (){
        outList
    }
    
    
    /**
     * Print the List via message method
     */
    void printOutList (){
        // Each line goes through the message closure tagged "out", so how lines are shown depends
        // on that closure.
        outList.each{ line -> message("out", line) }
    }
    

    /**
     * @return List place holder for error output
     */
    List getErrorList (){
        errorList
    }


    /**
     * Print the List via message method
     */
    void printErrorList (){
        // Each line is tagged "error", the same tag used for failure messages from this class.
        errorList.each{ line -> message("error", line) }
    }
    
    
    /**
     * @param parameters a map with values: 
     *                   -outFile- output is sent here instead of the out list
     *                   -errorFile- output is sent here instead of the error list
     *                   -standardInput
     * @param command all methods should have an executable form.
     * @param tag mode defining the process.  used in message.
     * @return the new Parallel running the command
     */
    Parallel executable(Map parameters, Object command, String tag){
        // Returns the new child Parallel; this object itself runs no process.
        startProcessWithNew(parameters, command, tag)
    }
    
    
    /**
     * @param parameters a map with values: 
     *                   -outFile- output is sent here instead of the out list
     *                   -errorFile- output is sent here instead of the error list
     *                   -standardInput
     * @param command all methods should have an executable form.
     * @param tag mode defining the process.  used in message.
     * @return the new Parallel running the command
     */
    Parallel executable(Map parameters, Collection command, String tag){
        startProcessWithNew(parameters, command, tag)
    }
    
    
    /**
     * Execute in the shell defined in the parameters
     * 
     * Can be exploited:
     * p.shell "pwd; ls ./scripts"
     * 
     * @param parameters a map with values: 
     *                   -outFile- output is sent here instead of the out list
     *                   -errorFile- output is sent here instead of the error list
     *                   -standardInput
     * @param command a String or object with explicit call. 
     * @return the new Parallel running the command
     */
    Parallel shell(Map parameters, Object command) {
        // The shell and option come from this object's parameters, not from the map passed in; on
        // Linux, "pwd; ls" becomes ["sh", "-c", "pwd; ls"], so the shell parses the whole string.
        startProcessWithNew(parameters, [this.parameters.shell, this.parameters.shellOption, command], "shell")
    }
    
    
    /**
     * Execute in the shell defined in the parameters
     * 
     * Can not be exploited:
     * p.shell(["pwd", "ls ./scripts"])
     * 
     * @param parameters a map with values: 
     *                   -outFile- output is sent here instead of the out list
     *                   -errorFile- output is sent here instead of the error list
     *                   -standardInput
     * @param list a list of commands where list items are treated as one command per line 
     * @param continueOnError if true, all commands are executed independantly of success.  OS dependent.
     * @return the new Parallel running the commands
     */
    Parallel shell(Map parameters, Collection list, boolean continueOnError = false) {
        // Helper builds a single command string from the list; the Windows flag reflects the local
        // machine, which runs the shell here.
        def cmdString = new Helper().generateCommandString(list, continueOnError, System.properties.'os.name'.contains("Windows") )
        startProcessWithNew(parameters, [this.parameters.shell, this.parameters.shellOption, cmdString], "shell")
    }
    
        
    /**
     * Execute remote command via ssh.
     * 
     * @param parameters a map with values:
     *                   -outFile- output is sent here instead of the out list
     *                   -errorFile- output is sent here instead of the error list
     * @param cmds a list of commands where list items are treated as one command per line.  It can be a string (like "pwd ; ls ./scripts")
     * @param host some format accepted by ssh [username@]hostname
     * @param continueOnError boolean
     * @param targetIsWindows boolean
     * @return the new Parallel running the commands
     */
    Parallel ssh(Map parameters, cmds, host, continueOnError = false, targetIsWindows = false) {
        // A single command, such as a String, is wrapped into a one-element list so that Helper
        // always receives a Collection.
        def list = cmds instanceof Collection ? cmds :([] << cmds) // handle Strings
        
        // The generated command string is passed as one argument after the host, so ssh hands it
        // to the remote side.
        def cmd = ["ssh",  host,  new Helper().generateCommandString(list, continueOnError, targetIsWindows)]
        startProcessWithNew(parameters, cmd, "shell")
    }

    
    /**
     * @param command all methods should have an executable form.
     * @param tag mode defining the process.  used in message.
     * @return the new Parallel running the command
     */
    protected Parallel startProcessWithNew(Object command, String tag){
        // Uses an empty map, which the child's constructor replaces with its own map filled with
        // defaults.
        startProcessWithNew([:], command, tag)
    }

    /**
     * Ends the process and prints the results
     * @return the return code
     */
    int end (){
        // Printing is on by default, so the captured lists are sent through the message closure.
        end(true)
    }
    
    
    /**
     * @param parameters a map with values: 
     *                   -outFile- output is sent here instead of the out list
     *                   -errorFile- output is sent here instead of the error list
     *                   -standardInput
     * @param command all methods should have an executable form.
     * @return the new Parallel running the command
     */
    Parallel executable(Map parameters, Object command){
        // Uses the tag "execute", which labels the start and end log messages.
        executable(parameters, command, "execute")
    }

    
    /**
     * 
     * @param command all methods should have an executable form.
     * @return the new Parallel running the command
     */
    Parallel executable(Object command){
        // Uses an empty parameter map, so output and errors go to the in-memory lists.
        executable([:], command, "execute")
    }
    
    
    /**
     * @param parameters a map with values: 
     *                   -outFile- output is sent here instead of the out list
     *                   -errorFile- output is sent here instead of the error list
     *                   -standardInput
     * @param command all methods should have an executable form.
     * @return the new Parallel running the command
     */
    Parallel executable(Map parameters, Collection command){
        // The Collection overload keeps list commands off the Object overload; both reach the same
        // start path.
        executable(parameters, command, "execute")
    }
    
    
    /**
     * @param command all methods should have an executable form.
    * @return the new Parallel running the command
     */
    Parallel executable(Collection command){
        // Each list item is one argument, so the command is not split on spaces.
        executable([:], command, "execute")
    }
    
    
    /**
     * Execute in the shell defined in the parameters
     * 
     * @param command a String or object with explicit call.
     * @return the new Parallel running the command
     */
    Parallel shell(Object command) {
        // The command still runs through the configured shell, so shell syntax such as ";" is
        // interpreted.
        shell([:], command)
    }
    
    
    /**
     * Execute in the shell defined in the parameters
     * 
     * @param list a list of commands where list items are treated as one command per line 
     * @return the new Parallel running the commands
     */
    Parallel shell(Collection list ) {
        // By default continueOnError is false.
        shell([:], list , false)
    }
    
        
    /**
     * Execute remote command via ssh.
     * 
     * @param cmds a list of commands where list items are treated as one command per line.  It can be a string (like "pwd ; ls ./scripts")
     * @param host some format accepted by ssh [username@]hostname
     * @return the new Parallel running the commands
     */
    Parallel ssh(cmds, host ) {
        // By default the remote target is not Windows and continueOnError is false.
        ssh([:], cmds, host, false, false)
    }

}
