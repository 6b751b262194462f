package ro.lorrevel.messenger

import org.json.JSONObject
import ro.lorrevel.messenger.network.ServerConfig
import java.io.File
import java.net.URL

/**
 * Starts the stand-in server (stubs/server, built by the README's commands) once per test JVM as its own
 * process on a free localhost port, and points ServerConfig at it and at its keys.
 */
object StubServer {
    lateinit var url: String
        private set

    @Synchronized
    fun start() {
        if (::url.isInitialized) return
        val jar = File("stubs/server/target/stub-server.jar")
        check(jar.exists()) { "build the stand-in server first: mvn -f stubs/server/pom.xml package -DskipTests" }
        val portFile = File.createTempFile("stub-server", ".port").apply { delete() }
        val process = ProcessBuilder("java", "-jar", jar.path, "--port", "0", "--port-file", portFile.path)
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (portFile.length() == 0L) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "the stand-in server did not start" }
            Thread.sleep(100)
        }
        url = "http://127.0.0.1:${portFile.readText().trim()}/"
        val config = JSONObject(URL(url + "stub/config").readText())
        System.setProperty(ServerConfig.PROP_URL, url)
        System.setProperty(ServerConfig.PROP_TRUST_ROOT, config.getString("trustRoot"))
        System.setProperty(ServerConfig.PROP_KT_LOG_KEY, config.getString("ktLogKey"))
    }
}
