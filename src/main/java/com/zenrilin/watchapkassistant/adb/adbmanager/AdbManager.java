/*
 * Keeps one process-wide ADB session to a device over TCP and tells a listener how it went. init
 * builds the single instance and loads or creates the RSA key pair. connect then opens the socket,
 * performs the ADB handshake with that key, opens an interactive shell stream and wraps it in an
 * AdbCmdManager, after which a reader thread feeds every chunk the device sends into that manager.
 * The fields sock, adb, stream and connectFlag are shared by the connect thread, the reader thread
 * and disconnect, and a successful connect also starts the local HTTP file server.
 */
package com.zenrilin.watchapkassistant.adb.adbmanager;

import android.content.Context;
import android.util.Log;

import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;
import com.zenrilin.watchapkassistant.adb.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;
import com.zenrilin.watchapkassistant.adb.http.HttpManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.apache.commons.codec.binary.Base64;

public class AdbManager
{
    /**
     * Single instance; it stays null until init is called, so getInstance returns null before
     * that.
     */
    static AdbManager instance=null;

    Context context;
    AdbManagerIf adbManagerIf=null;
    private boolean connectFlag=false;
    private AdbCmdManager adbCmdManager=null;
    public String currentIp=null;

    /**
     * Loads or creates the key pair once; if setupCrypto throws, the exception is printed and
     * crypto stays null.
     */
    private AdbManager(Context context)
    {
        this.context=context;
        try {
            crypto = setupCrypto("pub.key", "priv.key");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * Only the first call creates the instance; the Context passed by any later call is ignored.
     */
    public static void init(Context context)
    {
        if(instance==null)
            instance=new AdbManager(context);
    }
    public static AdbManager getInstance()
    {
        return instance;
    }

    public void setAdbManagerIf(AdbManagerIf adbManagerIf)
    {
        this.adbManagerIf=adbManagerIf;
    }

    public AdbCmdManager getAdbCmdManager()
    {
        return adbCmdManager;
    }

    public boolean isConnectFlag()
    {
        return connectFlag;
    }

    /**
     * Returns at once; the outcome arrives through AdbManagerIf on a background thread as
     * onConnectSuccess or onConnectError, and later as onConnectClose.
     */
    public void connect(final String ip,final int port)
    {
        Log.e("connect", "ip = " + ip + " port = " + port);
        // Tears down a live session first; disconnect acts only when connectFlag is true, so a
        // session still being set up is not touched.
        disconnect();
        // Opening the socket and the ADB handshake block, so they run on their own thread.
        Thread tmp=new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Socket connecting...");
                try {
                    //////////////////////////打开Socket
                        sock = new Socket(ip, port);
                    System.out.println("Socket connected");

                    //////////////////////////打开ADB连接
                    adb = AdbConnection.create(sock, crypto);

                    System.out.println("ADB connecting...");
                    //////////////////////////发起shell连接
                    adb.connect();
                    System.out.println("ADB connected");

                    //////////////////////////发起指令交互连接服务
                    stream = adb.open ("shell:");
                    adbCmdManager=new AdbCmdManager(stream);

                    // Set only after the stream is open, so isConnectFlag and disconnect see true
                    // just for a usable session.
                    connectFlag=true;
                    currentIp=ip;
                    // Starts the HTTP file server on the first successful connect; later calls
                    // leave the existing server in place.
                    HttpManager.start();
                    if(adbManagerIf!=null)
                        adbManagerIf.onConnectSuccess();

                    ////////////////////////////循环接受数据
                    Thread tmp=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs until the shell stream reports closed, then clears the flag,
                            // fires onConnectClose once and ends the thread.
                            while (true)
                            {
                                if (stream.isClosed())
                                {
                                    connectFlag=false;
                                    if(adbManagerIf!=null)
                                        adbManagerIf.onConnectClose();
                                    break;
                                }

                                try {
                                    byte[] arrb = stream.read();
                                    String msg = new String(arrb, "UTF-8");
                                    // Each chunk is decoded on its own and handed to AdbCmdManager
                                    // in arrival order.
                                    adbCmdManager.onReceiveMsg(msg);
                                }catch (Exception e)
                                {
                                    // a stream that closes while read() waits throws here: the check above tells it
                                    e.printStackTrace();
                                    continue;
                                }
                            }

                        }
                    });
                    tmp.start();

                } catch (Exception e) {
                    e.printStackTrace();
                    connectFlag=false;
                    // a socket opened before the handshake failed is closed here, since disconnect skips it
                    try {
                        if (sock != null)
                            sock.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if(adbManagerIf!=null)
                        adbManagerIf.onConnectError();
                }
            }
        });

        tmp.start();
    }

    /**
     * Does nothing unless a session is marked connected.
     */
    public void disconnect()
    {
        if(connectFlag)
        {
            // cleared and read now, so a connect that follows keeps its own flag, socket and stream
            connectFlag=false;
            final AdbStream stream=this.stream;
            final AdbConnection adb=this.adb;
            final Socket sock=this.sock;
            // Closing runs on a new thread, in the order stream, connection, socket.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (stream != null&& (!stream.isClosed()))
                            stream.close();
                        if (adb != null)
                            adb.close();
                        if (sock != null)
                            sock.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * Session state written by the connect thread and read by the reader thread and disconnect;
     * crypto is set once, in the constructor.
     */
    Socket sock;
    AdbCrypto crypto;
    AdbConnection adb;
    AdbStream stream;




    /**
     * Loads the ADB key pair from the app's files directory, or generates and saves a new one.
     *
     * @param pubKeyFile 公钥文件名（位于应用files目录）
     * @param privKeyFile 私钥文件名（位于应用files目录）
     * @return    密钥对
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws IOException
     */
    private AdbCrypto setupCrypto(String pubKeyFile, String privKeyFile)
            throws NoSuchAlgorithmException, InvalidKeySpecException, IOException
    {
        // Both key files sit in the app's private files directory, as <filesDir>/pub.key and
        // <filesDir>/priv.key.
        String basePath=context.getFilesDir().getAbsolutePath();
        File pubKey=new File(basePath+"/"+pubKeyFile);
        File privKey=new File(basePath+"/"+privKeyFile);
        AdbCrypto c = null;


        // Try to load a key pair from the files
        if (pubKey.exists() && privKey.exists()) {
            // Any load failure is swallowed, leaving c null so that a fresh pair is generated
            // below.
            try {
                c = AdbCrypto.loadAdbKeyPair(getBase64Impl(), privKey, pubKey);
            } catch (IOException e) {
            } catch (InvalidKeySpecException e) {
            } catch (NoSuchAlgorithmException e) {
            }
        }

        if (c == null) {
            // We couldn't load a key, so let's generate a new one
            c = AdbCrypto.generateAdbKeyPair(getBase64Impl());
            // Save it
            c.saveAdbKeyPair(privKey, pubKey);
            System.out.println("Generated new keypair");
        } else {
            System.out.println("Loaded existing keypair");
        }

        return c;
    }

    /**
     * Adapts commons-codec Base64 to the AdbBase64 interface that AdbCrypto's load and generate
     * calls take.
     */
    private static AdbBase64 getBase64Impl() {
        return  new AdbBase64() {
            @Override
            public String encodeToString(byte[] data) {
                return Base64.encodeBase64String(data);
            }
        };
    }
}
