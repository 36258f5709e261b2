/*
 * Keeps one line-based TCP connection to a host and port fixed at construction. connect opens the
 * socket on a background thread, which reads lines and forwards each one to an optional Handler.
 * sendMessage writes lines through the writer that thread created, and disconnect closes the
 * socket and streams. The volatile isConnected flag is shared by all three. connect must run
 * before sendMessage, and a message sent before the reading thread has made its writer is dropped.
 */
package com.prinono.biochemical.utils.networkTransmission;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class TCPClient {

    private static final String TAG = "TCPClient";
    private String serverIp;
    private int serverPort;
    private volatile Socket socket;
    private PrintWriter out;
    private BufferedReader in;
    private volatile boolean isConnected;
    private Handler handler;

    public TCPClient(String ip, int port) {
        this.serverIp = ip;
        this.serverPort = port;
    }
    public void setHandler(Handler handler){
        this.handler=handler;
    }
    /**
     * Connect to the server
     */
    public void connect() {
        // The flag is set before the thread starts so that the read loop runs. disconnect clears
        // it, which ends the loop at its next check.
        isConnected = true;
        new Thread(() -> {
            String line;
            try {
                socket = new Socket(serverIp, serverPort);
                Log.d(TAG, "连接到服务器: " + serverIp + ":" + serverPort);

                // The writer flushes on each println, so every sent line goes out at once.
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                while (isConnected && (line = in.readLine()) != null) {
                    Log.d(TAG, "Received: " + line);
                    if(handler!=null){
                        // Each received line, without its line ending, becomes the message object.
                        // Lines that arrive while no handler is set are only logged.
                        Message message=handler.obtainMessage(274,1,1,line);
                        handler.sendMessage(message);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A disconnect from another thread closes the socket under readLine, which throws.
                // The cleared flag tells this expected case apart from a real error.
                if (!isConnected) {
                    Log.d(TAG, "Client disconnected");
                } else {
                    Log.e(TAG, "Error in client: " + e.getMessage());
                    e.printStackTrace();
                }
            } finally {
                // However reading ends, the link is closed and no longer reported as connected.
                disconnect();
            }
        }).start();
    }

    /**
     * Send message
     */
    public void sendMessage(String msg) {
        // The write runs on its own thread so the caller does not block on the socket. After a
        // write error, checkError stays true and later messages are skipped.
        if (out != null && !out.checkError() && isConnected) {
            new Thread(() -> {
                out.println(msg);
                Log.d(TAG, "Sent: " + msg);
            }).start();
        }
    }

    /**
     * Disconnect from the server
     */
    public void disconnect() {
        isConnected = false;
        try {
            // The socket is closed first: that ends a readLine blocked on the reading thread,
            // which holds the reader's lock that in.close() waits for.
            if (socket != null) {
                socket.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            // A second call, as from the reading thread's finally after an outside disconnect,
            // closes objects that are already closed, which does nothing, and logs again.
            Log.d(TAG, "Client disconnected");
        } catch (IOException e) {
            Log.e(TAG, "Error disconnecting client: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Check if the client is connected
     */
    public boolean isConnected() {
        // Socket.isConnected stays true after close, so the flag is what turns this false after
        // disconnect.
        return isConnected && socket != null && socket.isConnected();
    }
}
