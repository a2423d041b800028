/*
 * Runs a background thread that, while MainService.serviceRunning is 1, calls
 * StFileTrans.processAllFileTrans every 100 ms. It also holds the file server's domain, address
 * and port as shared static fields.
 */
package com.ralvitec.packet;

import com.ralvitec.common.MainService;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class FileTransTask extends Thread {

    public static String fileServerDomain = "server.example";
    public static String fileServerIP = "192.168.31.5";
    public static int fileServerPort = 20000;

    /**
     * Returns 0 after replacing fileServerIP with the address resolved from fileServerDomain, or
     * -1 with fileServerIP unchanged when the name cannot be resolved.
     */
    public static int getFileServerIPWithDomain(){
        try {
            //通过域名获取InetAddress
            InetAddress myServer = InetAddress.getByName(fileServerDomain);
            fileServerIP = myServer.getHostAddress();
            return 0;
        } catch (UnknownHostException ignored) {
        }
        return -1;
    }

    @Override
    public void run() {
        // Registered once in MainService's thread count; the matching decrement runs after the
        // loop sees the service stop.
        MainService.atomicIncThreads();
        while (MainService.serviceRunning == 1) {
            try {
                StFileTrans.processAllFileTrans();
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MainService.atomicDecThreads();
    }

    public static void startFileTransTask(){
        FileTransTask fileTransThread = new FileTransTask();
        fileTransThread.start();
    }
}
