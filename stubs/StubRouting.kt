/*
 * Stand-in for the network between the app and its servers: an https handler for this JVM that
 * sends every https://host/path the app opens to the stub server at the address in the system
 * property "stub.address" (set by StubServer.start to 127.0.0.1:port), as http://address/host/path.
 * The app's URLs stay as written; only this run's setting points their hosts at the stub.
 */
package com.telravel.merchant.stub

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object StubRouting {
    /** Installs the handler once per JVM; a second call (another class loader too) finds it in place. */
    fun install() {
        try {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
        } catch (_: Error) {
            // Already set in this JVM: that handler reads the same property.
        }
    }

    private class Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val address = System.getProperty("stub.address") ?: throw IOException("no stub.address set for ${u.host}")
            return URL("http://$address/${u.host}${u.file}").openConnection()
        }
    }
}
