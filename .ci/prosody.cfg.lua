-- Local XMPP server for the IM tests (GintIm, ImHelper): accounts on localhost, plain logins without TLS.
pidfile = "/run/prosody/prosody.pid"
data_path = "/var/lib/prosody"
certificates = "/etc/prosody/certs"
log = { info = "/var/log/prosody/prosody.log" }
modules_enabled = { "roster", "saslauth", "disco", "posix", "ping" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
VirtualHost "localhost"
