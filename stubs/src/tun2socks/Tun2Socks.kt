// Stand-in for the tun-to-SOCKS5 engine, a native tun2socks library in a real build: no served
// package does this on the JVM. It keeps what it was started with so a run can show it, and
// forwards nothing.
package tun2socks

object Tun2Socks {
    data class Config(val tunFd: Int, val host: String, val port: Int, val username: String?, val password: String?)

    @Volatile
    var config: Config? = null
        private set

    fun start(tunFd: Int, host: String, port: Int, username: String?, password: String?) {
        config = Config(tunFd, host, port, username, password)
    }

    fun stop() {
        config = null
    }
}
