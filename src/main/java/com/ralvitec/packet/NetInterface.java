/*
 * Keeps one socket session with the main server, first logging in over a line-based
 * request/response protocol with a digest challenge, then exchanging transaction packets. run
 * drives the session: it resolves the server name, connects, sends the login request, then loops
 * reading into a growable buffer. Each read goes to processUserLogin until a 200 reply sets
 * netState to 2, and from then on to processUserTransaction, which hands complete packets to
 * Transaction. Session and user data are static fields shared with the rest of the app, while the
 * socket and buffer belong to the thread instance. Outcomes reach the UI through MyHandler message
 * codes.
 */
package com.ralvitec.packet;

import android.os.Handler;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.MainService;
import com.ralvitec.common.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

public class NetInterface extends Thread {
    /**
     * run resolves serverDomain into serverIP before every connection attempt and skips the
     * attempt when resolution fails, so each connect uses a freshly resolved address.
     */
    public static String serverDomain = "server.example";
    public static String serverIP = "192.168.31.5";
    public static int serverPort = 18080;
    public static Handler messageHandler = null;

    public static String clientType = "Android";
    public static String clientVersion = "1.11";

    /**
     * isThreadRunning is 1 while run is inside its loops and drops to 0 on every exit path;
     * isStartThread only ever becomes 1.
     */
    public static int isThreadRunning = 0;
    public static int isStartThread = 0;
    /**
     * Only processUserLogin moves netState to 2, on a 200 reply; run uses netState >= 2 to choose
     * transaction handling over login handling and to allow sending queued transactions.
     */
    public static int netState = 0;
    //0=未初始化状态
    //1=未登录状态
    //2=已登录状态
    public static int offlineState = 0;
    //0=在线状态
    //1=离线状态

    public static String cookie = "";
    /**
     * loginTimes is reset for each new connection, so it counts 401 replies within one connection;
     * pwdErrTimes spans connections and is cleared only at thread start and on a successful login.
     */
    public static int loginTimes = 0;
    public static int pwdErrTimes = 0;
    /**
     * Absolute deadline in milliseconds; a read timeout closes the session only once the current
     * time reaches it.
     */
    public static long expiredTime = 0;
    /**
     * The 30 s deadline applies while logging in and the 300 s one after login, and each is pushed
     * forward on send or receive activity.
     */
    public static long NETLOGINTIMEOUT = 30000;
    public static long NETTRANSTIMEOUT = 300000;

    public static long userID = 0;
    public static String realAccount = "";
    public static String userAccount = "";
    public static String userPwd = "";
    public static String userName = "";
    public static String certificate = "";
    public static String userPhone = "";
    public static int userType = 0;
    /**
     * Cleared on each successful login so user type data from an earlier session does not remain.
     */
    public static Hashtable<Integer,Integer> hashUserType = new Hashtable<Integer, Integer>();
    public static int sex = 0;
    public static long parentUserID = 0;
    public static long childUserID = 0;
    public static int reloginState = 0;
    /**
     * Last error code set before a failure return; run checks it for SOFTUPGRADE to decide whether
     * to stop the thread for good.
     */
    public static int errMsgCode = 0;

    /**
     * Time at which the next periodic notice request is queued; the starting value 0 makes the
     * first one go out at once after login.
     */
    public static long getMyNoticeTimeOut = 0;

    /**
     * Per-thread connection objects, created by run for each attempt and closed and nulled on
     * every disconnect path.
     */
    public Socket sock = null;
    public OutputStream outStr = null;
    public InputStream inStr = null;
    public String sendBuf = null;
    public byte[] sendBytes = null;

    /**
     * recvBytes holds offset received bytes not yet consumed, and recvLen is its capacity, which
     * starts at 65536 and grows in 65536-byte steps while one packet is incomplete.
     */
    public byte[] recvBytes = new byte[65536];
    public int recvLen = 65536;
    public int offset = 0;

    /**
     * Returns 0 after storing the resolved address in the static serverIP, or -1 with serverIP
     * left as it was.
     */
    public int getServerIPWithDomain(){
        try {
            //通过域名获取InetAddress
            InetAddress myServer = InetAddress.getByName(serverDomain);
            serverIP = myServer.getHostAddress();
            return 0;
        } catch (UnknownHostException ignored) {
        }
        return -1;
    }

    /**
     * The first login request carries no credentials; the server is expected to reply 401 with a
     * challenge, or 200.
     */
    public String buildSendLoginPkt(){
        StringBuilder barray = new StringBuilder(1024);
        barray.append("GET MainServer HTTP/1.1" + "\r\n");
        barray.append("ClientType: " + clientType + "\r\n");
        barray.append("ClientVersion: " + clientVersion + "\r\n");
        barray.append("Command: LOGIN" + "\r\n");
        barray.append("ContentType: HTML" + "\r\n");
        barray.append("ContentLength: " + 0 + "\r\n");
        barray.append("\r\n");
        return barray.toString();
    }

    /**
     * Second login request sent after a 401; nc is always 00000001 because each connection answers
     * only one challenge before a second 401 counts as a password failure.
     */
    public String buildSendSecondLoginPkt(String realm,String nonce,String cnonce,String response){
        StringBuilder barray = new StringBuilder(1024);
        barray.append("GET MainServer HTTP/1.1" + "\r\n");
        barray.append("ClientType: " + clientType + "\r\n");
        barray.append("ClientVersion: " + clientVersion + "\r\n");
        barray.append("Command: LOGIN" + "\r\n");
        barray.append("Authorization: Digest username=\""+userAccount+"\",realm=\""+realm+"\",nonce=\""+
                nonce+"\",uri=\"MainServer\",qop=\"auth\",nc=00000001,cnonce=\""+cnonce+"\",response=\""+response+"\""+"\r\n");
        barray.append("ContentType: HTML" + "\r\n");
        barray.append("ContentLength: " + 0 + "\r\n");
        barray.append("\r\n");
        return barray.toString();
    }

    /**
     * Builds user data from the stored cookie instead of the passed bytes: the cookie text is
     * hex-decoded, converted from GBK to UTF-8 and split on ':'. Only a split with exactly 12
     * fields updates the user fields, using fields 1 to 9; any other count leaves them as they
     * were.
     */
    public void caculateUserInfo(byte[] packetBytes, int offset, int len) {
        byte[] cookieBytes = CommFuncs.hex2byte(cookie.getBytes());
        String cookieText = CommFuncs.gbkToUtf8(cookieBytes, 0, cookieBytes.length);
        String[] fields = cookieText.split(":");
        if (fields.length == 12) {
            //对数据退行分析整理
            userID = Long.parseLong(fields[1]);
            userAccount = fields[2];
            userName = fields[3];
            userType = Integer.parseInt(fields[4]);
            certificate = fields[5];
            userPhone = fields[6];
            sex = Integer.parseInt(fields[7]);
            parentUserID = Long.parseLong(fields[8]);
            childUserID = Long.parseLong(fields[9]);
        }
    }

    /**
     * Handles data received after login; returns 0 when the buffer is fully consumed or awaits
     * more bytes, and -1 when the caller must drop the connection. A buffer holding several
     * packets is processed one packet at a time through recursion.
     */
    public int processUserTransaction(byte[] recvBytes, int recvBytesLen) {

        NetPacket parseRes = new NetPacket();
        // parsePacket returns a negative value for a malformed packet, 1 for incomplete data and 2
        // for another error; any other value means one complete packet was parsed.
        int iRet = parseRes.parsePacket(recvBytes, recvBytesLen, parseRes);
        if (iRet < 0) {           //包格式非法，断开连接，重新登录
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if (iRet == 1) {        //接收不完整
            // Only a completely full buffer grows: for example, 65536 bytes received that still
            // hold no complete packet raise the capacity to 131072, and the next read continues at
            // the same offset.
            if (recvBytesLen == recvLen) {    //装载区可扩展
                this.recvBytes = CommFuncs.realloc(recvBytes, recvLen + 65536);
                recvLen += 65536;
            }
            return 0;
        }
        if (iRet == 2) {
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if (parseRes.packetType != 1) {             //请求信息有误，断开连接，重新登录
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if (parseRes.resCode.len != 3) {
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if (parseRes.contentTypeHdr == null) {
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if ((parseRes.contentLengthHdr == null) || (parseRes.contentLengthHdr.additional == null)) {
            //包头错误，无信息长度，断开连接，重新登录
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if (parseRes.commandHdr == null) {
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if ((parseRes.transHdr == null) || (parseRes.transHdr.additional == null)) {			    //包头错误，无事务ID，断开连接，重新登录
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        // A reply whose transaction ID matches no pending transaction is dropped, but its bytes
        // are still consumed below.
        Object oTrans = Transaction.getTransaction(((NetPacket.PacketTrans) parseRes.transHdr.additional).transID);
        if (oTrans != null) {
            Transaction.processNetTransaction(parseRes);
        }
        // With 300 bytes buffered and the packet ending at 120, the 180 remaining bytes are moved
        // so the next parse starts at index 0, offset becomes 180, and the recursive call handles
        // them, either as further packets or as the start of an incomplete one.
        if (recvBytesLen > parseRes.packetEndOffset) {
            CommFuncs.memmove(recvBytes, parseRes.packetEndOffset, recvBytesLen - parseRes.packetEndOffset);
            offset = recvBytesLen - parseRes.packetEndOffset;
            iRet = processUserTransaction(recvBytes, offset);
            if (iRet != 0) {
                return iRet;
            }
        } else {
            // Once the buffer is exactly consumed, a grown buffer is replaced by a fresh
            // 65536-byte one so a single large packet does not keep the memory.
            if (recvLen > 65536) {
                this.recvBytes = null;
                this.recvBytes = new byte[65536];
                offset = 0;
                recvLen = 65536;
            } else {
                offset = 0;
            }
        }
        return 0;
    }

    /**
     * Handles replies during login; returns 0 to keep reading on the same connection and -1 to
     * make run close it. A 200 reply ends the login phase by setting netState to 2.
     */
    public int processUserLogin(byte[] recvBytes, int recvBytesLen) {

        NetPacket parseRes = new NetPacket();
        int iRet = parseRes.parsePacket(recvBytes, recvBytesLen, parseRes);
        if (iRet < 0) {           //包格式非法，断开连接，重新登录
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if (iRet == 1) {        //接收不完整
            return 0;
        }
        if (iRet == 2) {
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if (parseRes.packetType != 1) {             //请求信息有误，断开连接，重新登录
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if (parseRes.resCode.len != 3) {
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if (parseRes.contentTypeHdr == null) {
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        if ((parseRes.contentLengthHdr == null) || (parseRes.contentLengthHdr.additional == null)) {
            //包头错误，无信息长度，断开连接，重新登录
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        // All status checks assume the status code is three characters, which the length check
        // above ensures.
        if (parseRes.resCode.str.equals("200")) {
            if (parseRes.cookieHdr == null) {
                NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
                MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
                return -1;
            }
            // The cookie is taken as text straight from the receive buffer, using the header's
            // offset and length.
            cookie = new String(recvBytes, parseRes.cookieHdr.value.offset, parseRes.cookieHdr.value.len);
            netState = 2;
            expiredTime = System.currentTimeMillis() + NETTRANSTIMEOUT;
            caculateUserInfo(recvBytes, parseRes.cookieHdr.value.offset, parseRes.cookieHdr.value.len);
            offset = 0;
            hashUserType.clear();
            // The initial transactions are queued here and sent by run on its next pass, because
            // netState is now 2.
            Transaction.buildFirstLoginTransaction();
            Transaction.buildGetHomenewsTransaction();
            Transaction.buildGetHomenoticeTransaction();
            pwdErrTimes = 0;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_LOGINOK);
        } else if (parseRes.resCode.str.equals("401")) {
            // The first 401 on a connection is answered with a digest response; a second means the
            // credentials failed, so pwdErrTimes grows and the connection is dropped without a UI
            // message until run sees three failures.
            loginTimes++;
            if (loginTimes >= 2) {
                NetInterface.errMsgCode = MyMessage.MY_MESSAGE_PWDERROR;
                pwdErrTimes++;
                return -1;
            }
            if ((parseRes.wwwAuthenticateHdr == null) || (parseRes.wwwAuthenticateHdr.additional == null)) {
                NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
                MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
                return -1;
            }
            // Four SecureRandom values, each formatted as eight uppercase hex digits, give a
            // 32-character client nonce.
            String cnonce = "";
            Random rd = new SecureRandom();
            for (int i = 0; i < 4; i++) {
                cnonce += String.format("%08x", Math.abs(rd.nextInt())).toUpperCase();
            }
            NetPacket.PacketWwwAuthenticate wwwAuthenticate = (NetPacket.PacketWwwAuthenticate) parseRes.wwwAuthenticateHdr.additional;
            // The MD5 input joins account, realm, password, server nonce, nc, cnonce, qop, method
            // and URI in this order; the hex digest goes into the response field.
            String st = userAccount + ":" + wwwAuthenticate.realm.str + ":" + userPwd;
            st = st + wwwAuthenticate.nonce.str + ":00000001:" + cnonce + ":" + wwwAuthenticate.qop.str;
            st = st + "GET:MainServer";
            byte[] md5Value = CommFuncs.md5Encrypt(st.getBytes());
            String response = CommFuncs.byte2hex(md5Value);
            sendBuf = buildSendSecondLoginPkt(wwwAuthenticate.realm.str, wwwAuthenticate.nonce.str, cnonce, response);
            sendBytes = sendBuf.getBytes();
            try {
                outStr.write(sendBytes, 0, sendBytes.length);
                outStr.flush();
            } catch (IOException e) {
                NetInterface.errMsgCode = MyMessage.MY_MESSAGE_NETTIMEOUT;
                MyHandler.sendMessage(MyMessage.MY_MESSAGE_NETTIMEOUT);
                e.printStackTrace();
                return -1;
            }
            offset = 0;
        } else if (parseRes.resCode.str.equals("500")) {
            try {
                outStr.write(sendBytes, 0, sendBytes.length);
                outStr.flush();
            } catch (IOException e) {
                NetInterface.errMsgCode = MyMessage.MY_MESSAGE_NETTIMEOUT;
                MyHandler.sendMessage(MyMessage.MY_MESSAGE_NETTIMEOUT);
                e.printStackTrace();
                return -1;
            }
            offset = 0;
        } else if (parseRes.resCode.str.equals("410")) {
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SOFTUPGRADE;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SOFTUPGRADE);
            return -1;
        } else {
            NetInterface.errMsgCode = MyMessage.MY_MESSAGE_SYSTEMERROR;
            MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
            return -1;
        }
        return 0;
    }

    /**
     * The outer loop makes one connection attempt per pass and waits a second between passes when
     * login is not possible; the inner loop serves one connection until it is dropped.
     * MainService's thread count is raised once here and lowered exactly once, whichever of the
     * three exits is taken.
     */
    public void run() {
        int iRet=0;
        isStartThread = 1;
        isThreadRunning = 1;
        netState = 1;
        pwdErrTimes = 0;
        MainService.atomicIncThreads();
        while (true) {
            if (MainService.serviceRunning != 1) {
                break;
            }
            isThreadRunning = 1;
            offset = 0;
            loginTimes = 0;
            try {
                // After three password failures no further attempt is made until pwdErrTimes is
                // reset, so the loop just idles in one-second steps.
                if (pwdErrTimes >= 3) {
                    netState = 1;
                    Thread.currentThread();
                    Thread.sleep(1000);
                    continue;
                }
                // Without both an account and a password there is nothing to log in with, so the
                // thread waits.
                if ((userAccount == null) || (userAccount.length() == 0) || (userPwd == null) || (userPwd.length() == 0)) {
                    netState = 1;
                    Thread.currentThread();
                    Thread.sleep(1000);
                    continue;
                }
                // After a disconnect marks the client offline, the thread waits here until
                // offlineState returns to 0.
                if (offlineState == 1) {
                    netState = 1;
                    Thread.currentThread();
                    Thread.sleep(1000);
                    continue;
                }
                // A failed name lookup is reported to the UI as a network timeout.
                iRet = getServerIPWithDomain();
                if (iRet != 0) {
                    netState = 1;
                    MyHandler.sendMessage(MyMessage.MY_MESSAGE_NETTIMEOUT);
                    Thread.currentThread();
                    Thread.sleep(1000);
                    continue;
                }
                sock = new Socket();
                // The 2 s read timeout makes the inner loop wake regularly to check for shutdown,
                // relogin requests and queued sends even when nothing arrives; the connect itself
                // may take up to 30 s.
                sock.setSoTimeout(2000);
                expiredTime = (System.currentTimeMillis() + NETLOGINTIMEOUT);
                sock.connect(new InetSocketAddress(serverIP, serverPort), 30000);
                outStr = sock.getOutputStream();
                inStr = sock.getInputStream();
                sendBuf = this.buildSendLoginPkt();
                sendBytes = sendBuf.getBytes();
                outStr.write(sendBytes, 0, sendBytes.length);
                outStr.flush();
                // Each pass sends any queued transactions, then waits up to 2 s for data and
                // passes what has built up in recvBytes to the login or transaction handler.
                while (true) {
                    // Shutdown seen inside a connection closes the streams and returns directly,
                    // so the decrement here stands in for the one after the outer loop.
                    if (MainService.serviceRunning != 1) {
                        //线程关闭
                        MainService.atomicDecThreads();
                        netState = 0;
                        try {
                            if (inStr != null) {
                                inStr.close();
                                inStr = null;
                            }
                            if (outStr != null) {
                                outStr.close();
                                outStr = null;
                            }
                            if (sock != null) {
                                sock.close();
                                sock = null;
                            }
                        } catch (Exception ignored) {
                        }
                        isThreadRunning = 0;
                        return;
                    }
                    try {

                        // A positive reloginState drops the current connection and starts a new
                        // login on the next outer pass.
                        if (reloginState > 0) {
                            inStr.close();
                            inStr = null;
                            outStr.close();
                            outStr = null;
                            sock.close();
                            sock = null;
                            reloginState = 0;
                            netState = 1;
                            break;
                        }
                        Transaction oTrans;
                        if (netState >= 2) {
                            // While logged in, a notice request is queued at most once every 30 s.
                            if (System.currentTimeMillis() >= getMyNoticeTimeOut) {
                                Transaction.buildGetMyNoticeTransaction();
                                getMyNoticeTimeOut = System.currentTimeMillis() + 30000L;
                            }
                            // The send queue is fully drained before reading, and each send pushes
                            // the transaction deadline forward.
                            oTrans = Transaction.getSendTransaction();
                            while (oTrans != null) {
                                sendBytes = oTrans.sendPacket.getBytes();
                                outStr.write(sendBytes, 0, sendBytes.length);
                                outStr.flush();
                                oTrans = Transaction.getSendTransaction();//判断是否登陆成功登陆成功发送待发事务列表
                                expiredTime = System.currentTimeMillis() + NETTRANSTIMEOUT;
                            }
                        }
                        // InputStream.read returns 0 only when asked for zero bytes, which happens
                        // once offset has reached recvLen; this case is handled the same as a
                        // closed connection.
                        int readLen = inStr.read(recvBytes, offset, recvLen - offset);
                        if (readLen == 0) {
                            //网络中断，重新登录
                            inStr.close();
                            inStr = null;
                            outStr.close();
                            outStr = null;
                            sock.close();
                            sock = null;
                            netState = 1;
                            offlineState = 1;
                            MyHandler.sendMessage(MyMessage.MY_MESSAGE_OFFLINE);//离线了
                            break;
                        }
                        if (readLen < 0) {
                            //连接已关闭，重新登录
                            inStr.close();
                            inStr = null;
                            outStr.close();
                            outStr = null;
                            sock.close();
                            sock = null;
                            netState = 1;
                            offlineState = 1;
                            MyHandler.sendMessage(MyMessage.MY_MESSAGE_OFFLINE);//离线了
                            break;
                        }
                        offset += readLen;
                        // Every received chunk extends the deadline for the current phase before
                        // the data is handled.
                        if (netState >= 2) {
                            expiredTime = System.currentTimeMillis() + NETTRANSTIMEOUT;
                            iRet = processUserTransaction(recvBytes, offset);
                            if (iRet != 0) {
                                inStr.close();
                                inStr = null;
                                outStr.close();
                                outStr = null;
                                sock.close();
                                sock = null;
                                netState = 1;
                                break;
                            }
                        } else {
                            expiredTime = System.currentTimeMillis() + NETLOGINTIMEOUT;
                            iRet = processUserLogin(recvBytes, offset);
                            if (iRet != 0) {
                                inStr.close();
                                inStr = null;
                                outStr.close();
                                outStr = null;
                                sock.close();
                                sock = null;
                                // A soft upgrade ends the thread instead of retrying, since every
                                // later login would get the same reply.
                                if(NetInterface.errMsgCode == MyMessage.MY_MESSAGE_SOFTUPGRADE){
                                    MainService.atomicDecThreads();
                                    isThreadRunning = 0;
                                    netState = 0;
                                    return;
                                }
                                // The third accumulated password failure is reported once here,
                                // and the outer loop then stops retrying.
                                if (pwdErrTimes >= 3) {
                                    MyHandler.sendMessage(MyMessage.MY_MESSAGE_PWDERROR);//密码错误三次
                                    netState = 1;
                                    break;
                                }
                                netState = 1;
                                break;
                            }
                        }
                    } catch (SocketTimeoutException ste) {
                        // A read timeout alone is normal; the connection is dropped only once the
                        // phase deadline has passed.
                        if (System.currentTimeMillis() >= expiredTime) {
                            //连接超时
                            inStr.close();
                            inStr = null;
                            outStr.close();
                            outStr = null;
                            sock.close();
                            sock = null;
                            ste.printStackTrace();
                            MyHandler.sendMessage(MyMessage.MY_MESSAGE_NETTIMEOUT);
                            netState = 1;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        inStr.close();
                        inStr = null;
                        outStr.close();
                        outStr = null;
                        sock.close();
                        sock = null;
                        MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
                        netState = 1;
                        break;
                    }
                }
            } catch (Exception e) {
                try {
                    if (inStr != null) {
                        inStr.close();
                        inStr = null;
                    }
                    if (outStr != null) {
                        outStr.close();
                        outStr = null;
                    }
                    if (sock != null) {
                        sock.close();
                        sock = null;
                    }
                    MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);//系统错误
                } catch (Exception ignored) {
                }
                netState = 1;
                continue;
            }
        }         //线程关闭
        // Reached only when shutdown is seen at the top of the outer loop, between connections.
        MainService.atomicDecThreads();
        netState = 0;
        try {
            if (inStr != null) {
                inStr.close();
                inStr = null;
            }
            if (outStr != null) {
                outStr.close();
                outStr = null;
            }
            if (sock != null) {
                sock.close();
                sock = null;
            }
        } catch (Exception ignored) {
        }
        isThreadRunning = 0;
    }
}
