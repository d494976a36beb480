/*
 * Robolectric tests that run the UDP, TCP client and TCP server services over real loopback
 * sockets, sending commands through Player and reading the page calls they produce. Socket work
 * runs on other threads, so next polls Player.calls under its lock, starting at seen and moving
 * seen past each match. This lets a test take answers one after another in order without matching
 * an earlier one again. Several rounds post terminate and initialize together on the same port,
 * which passes only if terminate answers after the port is free. Ports come from binding port 0
 * and closing the socket again.
 */
package de.meltevan.io_app_android

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Index of the first page call not yet taken; start sets it past the calls made by
     * Player.start.
     */
    private var seen = 0
    private val local = InetAddress.getByName("127.0.0.1")

    @Before
    fun start() {
        System.setProperty("io.broadcastAddress", "127.0.0.1")
        Player.start()
        seen = Player.calls.size
    }

    /**
     * "cmd" is put after the pairs, so a "cmd" pair in kv would be overwritten.
     */
    private fun cmd(service: String, cmd: String, vararg kv: Pair<String, Any>) = Player.command(service, JSONObject(kv.toMap()).put("cmd", cmd))
    private fun send(service: String, cmd: String, vararg kv: Pair<String, Any>) = Player.post(cmd(service, cmd, *kv))

    /** Waits for the next call into the page that starts with [head] and gives its JSON argument. */
    private fun next(head: String): JSONObject {
        var call = ""
        Player.waitFor(10) {
            synchronized(Player.calls) {
                // Calls are appended from socket threads, so the search and the move of seen
                // happen under the list's lock.
                val i = (seen until Player.calls.size).firstOrNull { Player.calls[it].startsWith(head) }
                if (i != null) { call = Player.calls[i]; seen = i + 1 }
                i != null
            }
        }
        // The JSON is the text from the first '{' to the last '}'; a call without braces, such as
        // a plain console line, gives an empty object.
        val j = call.indexOf('{')
        return if (j < 0) JSONObject() else JSONObject(call.substring(j, call.lastIndexOf('}') + 1))
    }

    private fun answer(cb: Int) = next("NativeInterfaceCallback('$cb'")
    private fun error(cb: Int) = answer(cb).optString("error")
    private fun freeUdpPort() = DatagramSocket(0).use { it.localPort }
    /**
     * Each Int is cut to one byte, so 0xff is sent as -1.
     */
    private fun datagram(from: DatagramSocket, to: Int, vararg b: Int) =
        from.send(DatagramPacket(ByteArray(b.size) { b[it].toByte() }, b.size, local, to))

    /**
     * Blocks until one datagram arrives or soTimeout passes, in which case it throws
     * SocketTimeoutException; up to 100 bytes are returned as hex.
     */
    private fun DatagramSocket.take(): String {
        val p = DatagramPacket(ByteArray(100), 100)
        receive(p)
        return p.data.copyOf(p.length).joinToString("") { "%02x".format(it) }
    }

    /** Lets each looper finish what is due, so a send has posted its next one before time moves on. */
    private fun settle() = ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
    /**
     * readNBytes blocks until n bytes arrive or the stream ends.
     */
    private fun Socket.take(n: Int) = getInputStream().readNBytes(n).joinToString("") { "%02x".format(it) }

    @Test
    fun udpDiscoveryAndBroadcast() {
        val port = freeUdpPort()
        send("UDPCommunication", "initialize", "callbackId" to 1, "port" to port)
        val id = answer(1).getInt("socketId")
        DatagramSocket(0, local).use { peer ->
            peer.soTimeout = 2000
            send("UDPCommunication", "startDiscovery", "callbackId" to 2, "socketId" to id)
            assertEquals("{}", answer(2).toString())
            // The bytes come back as hex, together with the sender's IP and port.
            datagram(peer, port, 0x01, 0xab, 0x00, 0xff)
            val got = next("UDPDelegate('onDataReceived'")
            assertEquals("01ab00ff", got.getString("value"))
            assertEquals("127.0.0.1", got.getString("ip"))
            assertEquals(peer.localPort, got.getInt("port"))

            // Each of the two-second advances below brings one more message.
            send("UDPCommunication", "startBroadcast", "callbackId" to 3, "socketId" to id,
                "broadcastToPort" to peer.localPort, "broadcastInterval" to 2, "broadcastMessage" to "cafe00")
            assertEquals("{}", answer(3).toString())
            // The first message is sent at once when the broadcast starts.
            assertEquals("cafe00", peer.take())
            // the sends run off the main thread: time passing is enough, the main looper need not run
            settle()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            assertEquals("cafe00", peer.take())
            settle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals("cafe00", peer.take())
            send("UDPCommunication", "stopBroadcast", "callbackId" to 4, "socketId" to id)
            assertEquals("{}", answer(4).toString())
            // Six seconds pass after the stop; with a 300 ms timeout the read must time out, which
            // shows no message arrived.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            peer.soTimeout = 300
            assertTrue(runCatching { peer.take() }.exceptionOrNull() is SocketTimeoutException)
        }
        // terminate answers once the reading socket has freed its port: initialize in the same batch binds it again
        var sid = id
        // Thirty rounds (callback ids 10 to 68) of terminate followed by initialize.
        for (cb in 10 until 70 step 2) {
            Player.post(cmd("UDPCommunication", "terminate", "callbackId" to cb, "socketId" to sid),
                cmd("UDPCommunication", "initialize", "callbackId" to cb + 1, "port" to port))
            assertEquals("{}", answer(cb).toString())
            val again = answer(cb + 1)
            assertTrue(again.toString(), again.has("socketId"))
            sid = again.getInt("socketId")
            send("UDPCommunication", "startDiscovery", "callbackId" to 5, "socketId" to sid)
            // Waits for the discovery log so the reading socket is running before it is
            // terminated.
            next("console.log(\"UDP\", \"Start discovering")
            Thread.sleep(10)
        }
        send("UDPCommunication", "terminate", "callbackId" to 5, "socketId" to sid)
        assertEquals("{}", answer(5).toString())
        // Binding the port again throws if terminate left it in use.
        DatagramSocket(port).close()
    }

    @Test
    fun udpIdReuseStopDiscoveryAndErrors() {
        val port = freeUdpPort()
        send("UDPCommunication", "initialize", "callbackId" to 1, "port" to port)
        val id = answer(1).getInt("socketId")
        send("UDPCommunication", "initialize", "callbackId" to 2, "port" to port)
        // Initializing the same port again returns the existing socket id.
        assertEquals(id, answer(2).getInt("socketId"))
        DatagramSocket(0, local).use { foreign ->
            send("UDPCommunication", "initialize", "callbackId" to 3, "port" to foreign.localPort)
            assertEquals("UDP_INIT_FAILED", error(3))

            send("UDPCommunication", "startDiscovery", "callbackId" to 4, "socketId" to id)
            send("UDPCommunication", "stopDiscovery", "callbackId" to 5, "socketId" to id)
            assertEquals("{}", answer(5).toString())
            datagram(foreign, port, 0x11)
            // After stopDiscovery, the datagram is still received and logged; the value check
            // below shows that it was not forwarded as onDataReceived.
            next("console.log(\"UDP\", \"UDP Discovered")
            send("UDPCommunication", "startDiscovery", "callbackId" to 6, "socketId" to id)
            datagram(foreign, port, 0x22)
            assertEquals("22", next("UDPDelegate('onDataReceived'").getString("value"))
        }
        // terminate also ends a broadcast that was not stopped
        send("UDPCommunication", "startBroadcast", "callbackId" to 8, "socketId" to id, "broadcastToPort" to port, "broadcastInterval" to 1, "broadcastMessage" to "00")
        send("UDPCommunication", "terminate", "callbackId" to 7, "socketId" to id)
        answer(7)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // No IOException is logged for UDP in the three seconds after terminate, so the broadcast
        // ended together with the socket.
        assertTrue(ShadowLog.getLogsForTag("UDP").none { it.msg.startsWith("IOException") })
        for ((cb, cmd) in listOf("terminate", "startDiscovery", "stopDiscovery", "startBroadcast", "stopBroadcast").withIndex()) {
            send("UDPCommunication", cmd, "callbackId" to 10 + cb, "socketId" to id)
            // The command name is the assertion message, so a failure shows which command did not
            // answer NO_SOCKET_FOUND.
            assertEquals(cmd, "NO_SOCKET_FOUND", error(10 + cb))
        }
    }

    @Test
    fun tcpClientConnectWriteReceiveDisconnect() {
        ServerSocket(0, 5, local).use { server ->
            server.soTimeout = 5000
            send("TCPClient", "initialize", "callbackId" to 1)
            val id = answer(1).getInt("socketId")
            send("TCPClient", "connect", "callbackId" to 2, "socketId" to id, "toIp" to "127.0.0.1", "toPort" to server.localPort)
            assertEquals("{\"socketId\":$id,\"connected\":true}", next("TCPClientDelegate('onConnectionStateChanged'").toString())
            server.accept().use { peer ->
                peer.soTimeout = 5000
                send("TCPClient", "writeValue", "callbackId" to 3, "socketId" to id, "value" to "00ff7f80")
                assertEquals("00ff7f80", peer.take(4))
                // The bytes 80 01 fe come back as "8001fe", with the server's address and port as
                // the sender.
                peer.getOutputStream().write(byteArrayOf(0x80.toByte(), 0x01, 0xfe.toByte()))
                val got = next("TCPClientDelegate('onDataReceived'")
                assertEquals("8001fe", got.getString("value"))
                assertEquals("127.0.0.1", got.getString("fromIp"))
                assertEquals(server.localPort, got.getInt("fromPort"))

                send("TCPClient", "disconnect", "callbackId" to 4, "socketId" to id)
                assertEquals(false, next("TCPClientDelegate('onConnectionStateChanged'").getBoolean("connected"))
                // After disconnect, the peer reads end of stream (-1).
                assertEquals(-1, peer.getInputStream().read())
            }
            send("TCPClient", "initialize", "callbackId" to 5)
            val id2 = answer(5).getInt("socketId")
            // TCP client ids are not reused, unlike a UDP port that returns its existing id.
            assertTrue(id2 > id)
            send("TCPClient", "connect", "callbackId" to 6, "socketId" to id2, "toIp" to "127.0.0.1", "toPort" to server.localPort)
            next("TCPClientDelegate('onConnectionStateChanged'")
            server.accept().use { peer ->
                send("TCPClient", "terminate", "callbackId" to 7, "socketId" to id2)
                assertEquals("{}", answer(7).toString())
                assertEquals(-1, peer.getInputStream().read())
            }
        }
    }

    @Test
    fun tcpClientRefusedPeerClosedAndErrors() {
        // The port is closed again right away, so connecting to it is refused and reported as
        // connected false.
        val closed = ServerSocket(0).use { it.localPort }
        send("TCPClient", "initialize", "callbackId" to 1)
        val refused = answer(1).getInt("socketId")
        send("TCPClient", "connect", "callbackId" to 2, "socketId" to refused, "toIp" to "127.0.0.1", "toPort" to closed)
        assertEquals("{\"socketId\":$refused,\"connected\":false}", next("TCPClientDelegate('onConnectionStateChanged'").toString())

        ServerSocket(0, 5, local).use { server ->
            send("TCPClient", "initialize", "callbackId" to 3)
            val id = answer(3).getInt("socketId")
            send("TCPClient", "connect", "callbackId" to 4, "socketId" to id, "toIp" to "127.0.0.1", "toPort" to server.localPort)
            assertTrue(next("TCPClientDelegate('onConnectionStateChanged'").getBoolean("connected"))
            server.accept().close()
            // When the server closes the accepted socket, the app reports connected false and
            // drops the socket, so every later command answers NO_SOCKET_FOUND.
            assertEquals("{\"socketId\":$id,\"connected\":false}", next("TCPClientDelegate('onConnectionStateChanged'").toString())
            for ((cb, cmd) in listOf("connect", "writeValue", "disconnect", "terminate").withIndex()) {
                send("TCPClient", cmd, "callbackId" to 10 + cb, "socketId" to id, "value" to "00")
                assertEquals(cmd, "NO_SOCKET_FOUND", error(10 + cb))
            }
        }
        // a socket that never connected is terminated too
        send("TCPClient", "initialize", "callbackId" to 20)
        val idle = answer(20).getInt("socketId")
        send("TCPClient", "terminate", "callbackId" to 21, "socketId" to idle)
        assertEquals("{}", answer(21).toString())
        send("TCPClient", "terminate", "callbackId" to 22, "socketId" to idle)
        assertEquals("NO_SOCKET_FOUND", error(22))
    }

    @Test
    fun tcpServerClientsLinesWriteAndTerminate() {
        val port = ServerSocket(0).use { it.localPort }
        send("TCPServer", "initialize", "callbackId" to 1, "port" to port)
        assertEquals("{}", answer(1).toString())
        send("TCPServer", "initialize", "callbackId" to 9, "port" to port)
        // While the first server is running, a second initialize on the same port fails.
        assertEquals("TCP_INIT_FAILED", error(9))
        val a = Socket(local, port).apply { soTimeout = 5000 }
        assertEquals(a.localPort, next("TCPServerDelegate('onClientConnected'").getInt("fromPort"))
        val b = Socket(local, port).apply { soTimeout = 5000 }
        val hello = next("TCPServerDelegate('onClientConnected'")
        assertEquals(b.localPort, hello.getInt("fromPort"))
        assertEquals("127.0.0.1", hello.getString("fromIp"))

        // The input is split at each CRLF, and every line is sent without it as UTF-8 hex: "Рим"
        // is d0a0 d0b8 d0bc.
        a.getOutputStream().write("AB\r\nC\r\ncity Рим\r\n".toByteArray())
        for (line in listOf("4142", "43", "6369747920d0a0d0b8d0bc")) {
            val got = next("TCPServerDelegate('onDataReceived'")
            assertEquals(line, got.getString("value"))
            assertEquals(a.localPort, got.getInt("fromPort"))
        }

        // With toIp and toPort the value goes only to client b; without them it goes to every
        // client, so b gets "0b" and then "a1".
        send("TCPServer", "writeValue", "callbackId" to 2, "toIp" to "127.0.0.1", "toPort" to b.localPort, "value" to "0b")
        send("TCPServer", "writeValue", "callbackId" to 3, "value" to "a1")
        assertEquals("a1", a.take(1))
        assertEquals("0ba1", b.take(2))
        assertEquals("{}", answer(2).toString())
        assertEquals("{}", answer(3).toString())

        // terminate answers once the accept thread has freed the port: initialize in the same batch binds it again
        for (cb in 10 until 30 step 2) {
            Player.post(cmd("TCPServer", "terminate", "callbackId" to cb), cmd("TCPServer", "initialize", "callbackId" to cb + 1, "port" to port))
            assertEquals("{}", answer(cb).toString())
            assertEquals("{}", answer(cb + 1).toString())
            // A connect and close on each round shows that the new server accepts clients.
            Socket(local, port).close()
            next("TCPServerDelegate('onClientConnected'")
        }
        // The rounds of terminate also closed the first two clients, which now read end of stream.
        assertEquals(-1, a.getInputStream().read())
        assertEquals(-1, b.getInputStream().read())
        send("TCPServer", "terminate", "callbackId" to 4)
        assertEquals("{}", answer(4).toString())
        // After the last terminate nothing listens on the port, so connecting is refused.
        assertTrue(runCatching { Socket(local, port).close() }.exceptionOrNull() is ConnectException)
        send("TCPServer", "terminate", "callbackId" to 5)
        assertEquals("NO_SOCKET_FOUND", error(5))
        a.close(); b.close()
    }
}
