package cz.zenrario.mobiles5;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

class TaskComm extends AsyncTask<Void, Integer, Void> {
    private ProgressDialogEx dlgProg = null;
    private Socket cliSocket = null;
    private DataInputStream streamIn = null;
    private DataOutputStream streamOut = null;
    private String strLastErr = "";
    private boolean resultOK = false;

    private Context context = null;
    private SetupComm setup = null;
    private int commType = 0;

    public HashMap<Integer, Object> extraData = new HashMap<>();

    void printPDF() throws Exception {
        String addr = (String) extraData.get(1);
        int port = (int) (Integer) extraData.get(2);
        String vyfak = (String) extraData.get(3);
        if (!connect(addr, port, false))
            return;
        synchronized (strLastErr) {
            strLastErr = context.getString(R.string.labelPrinting);
        }
        publishProgress(7);
        CommCommand cmd = new CommCommand(33, vyfak);   //print PDF

        if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) resultOK = true;
        else {
            synchronized (strLastErr) {
                strLastErr = String.format("%s\n%s", context.getString(R.string.errPrint), cmd.getErrorMessage());
            }
            publishProgress(-2);
        }
    }

    private boolean connect() {
        int port = setup.portUpl;
        if (commType == 1 || commType == 3) port = setup.portDnl;
        return connect(setup.addr, port, true);
    }

    private boolean connect(String addr, int port, boolean logon) {
        publishProgress(1);
        try {
            cliSocket = new Socket();
            cliSocket.connect(new InetSocketAddress(addr, port));
            streamIn = new DataInputStream(new BufferedInputStream(cliSocket.getInputStream()));
            streamOut = new DataOutputStream(new BufferedOutputStream(cliSocket.getOutputStream()));

            if (!logon) return true;
            CommCommand cmd = new CommCommand(20, String.format("%s|AND-%s", setup.hhcCode, setup.serial));
            if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) {
                //first reply byte 0 => progress dialog can't be cancelled
                if (cmd.dataLen > 0 && cmd.data[0] == 0) {
                    dlgProg.setCancelable(false);
                }
                CommCommand cmdUser = new CommCommand(33,
                        String.format("LoginUserID|%s", CoApp.user.isValid() ? CoApp.user.id : "00000000-0000-0000-0000-000000000000"));
                if (sendCommand(cmdUser))
                    receiveCommand(cmdUser);
                return true;
            } else {
                //not ok
                synchronized (strLastErr) {
                    strLastErr = String.format("%s%s", context.getString(R.string.errServerInit), cmd.getErrorMessage());
                }
            }
        } catch (Exception ex) {
            synchronized (strLastErr) {
                strLastErr = ("" + ex.getMessage());
            }
        }
        publishProgress(-1);
        return false;
    }

    private void disconnect() {
        if (streamIn != null) {
            try {
                streamIn.close();
            } catch (IOException ignored) {
            }
            streamIn = null;
        }
        if (streamOut != null) {
            try {
                streamOut.close();
            } catch (IOException ignored) {
            }
            streamOut = null;
        }
        if (cliSocket != null) {
            try {
                cliSocket.close();
            } catch (IOException ignored) {
            }
            cliSocket = null;
        }
    }

    boolean existRemoteFile(String fileName) throws Exception {
        if (TextUtils.isEmpty(fileName)) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: existRemoteFile called with empty filename";
            }
            publishProgress(-2);
            return false;
        }
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;

        boolean res = false;
        CommCommand cmd = new CommCommand(111, fileName);
        if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) res = true;
        return res;
    }

    boolean deleteRemoteFile(String fileName) throws Exception {
        if (TextUtils.isEmpty(fileName)) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: deleteRemoteFile called with empty filename";
            }
            publishProgress(-2);
            return false;
        }
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;

        boolean res = false;
        CommCommand cmd = new CommCommand(111, fileName);
        if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) res = true;
        return res;
    }

    boolean openRemoteFile(String fileName, int mode, int access, boolean local) throws Exception {
        if (TextUtils.isEmpty(fileName)) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: openRemoteFile called with empty filename";
            }
            publishProgress(-2);
            return false;
        }
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;

        ArrayList<String> lst = new ArrayList<>();
        String filePath;
        if (local) {
            CommCommand cmdT = new CommCommand(33, "ExportFileName|");
            if (!sendCommand(cmdT) || !receiveCommand(cmdT) || cmdT.cmd != 10) {
                synchronized (strLastErr) {
                    strLastErr = String.format("%s\n\n%s", context.getString(R.string.errServerDocNo), cmdT.getErrorMessage());
                }
                publishProgress(-2);
                return false;
            }
            if (cmdT.dataLen > 0 && cmdT.dataLen <= cmdT.data.length) {
                String s = new String(cmdT.data, 0, cmdT.dataLen, "UTF-16LE");
                GM.splitToList("|", s, lst);
            }
        }

        if (lst.size() > 0) filePath = lst.get(0);
        else filePath = String.format("%s\\%s", setup.hhcCode, fileName);
        byte[] bfnm = filePath.getBytes("UTF-16LE");

        CommCommand cmd = new CommCommand();
        cmd.cmd = 100;
        cmd.ensureDataLen(8 + bfnm.length); //data[0..7] - 2xint + fnm nechame v UTF-16
        ByteBuffer bb = ByteBuffer.wrap(cmd.data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(mode);
        bb.putInt(access);
        bb.put(bfnm);
        if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) return true;
        else {
            //not ok
            synchronized (strLastErr) {
                strLastErr = String.format("%s\n(%s)%s", context.getString(R.string.errOpenRemoteFile), filePath, cmd.getErrorMessage());
            }
        }
        publishProgress(-2);
        return false;
    }

    boolean closeRemoteFile() throws Exception {
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;
        boolean res = false;
        CommCommand cmd = new CommCommand();
        cmd.cmd = 101;
        if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) res = true;
        return res;
    }

    boolean receiveFile(String fileName, FileData dest, boolean local) throws Exception {
        dest.length = 0;
        dest.tmpFile = null;

        if (TextUtils.isEmpty(fileName)) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: receiveFile called with empty filename";
            }
            publishProgress(-2);
            return false;
        }
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;

        if (!openRemoteFile(fileName, 3, 1, local)) return false;
        FileOutputStream fos = null;
        try {
            CommCommand cmd = new CommCommand();
            cmd.cmd = 107;
            if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10 || cmd.data == null || cmd.dataLen != 8) {
                synchronized (strLastErr) {
                    strLastErr = String.format("%s\n(%s)%s", context.getString(R.string.errReadRemoteFileLen), fileName, cmd.getErrorMessage());
                }
                publishProgress(-2);
                return false;
            }
            ByteBuffer bb = ByteBuffer.wrap(cmd.data, 0, cmd.dataLen);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            long remoteLen = bb.getLong();
            if (remoteLen < 0 || remoteLen > Integer.MAX_VALUE) {
                synchronized (strLastErr) {
                    strLastErr = String.format("%s\n(%s)", context.getString(R.string.errReadRemoteFileLen), fileName);
                }
                publishProgress(-2);
                return false;
            }
            int fileLen = (int) remoteLen;

            //large files go to a temp file in the cache dir instead of memory
            Runtime rt = Runtime.getRuntime();
            long maxMem = rt.maxMemory();
            if (fileLen > 30_000_000 && fileLen > maxMem * 0.6) {
                dest.tmpFile = File.createTempFile("MobileS5", null, context.getCacheDir());
                fos = new FileOutputStream(dest.tmpFile);
            } else {
                //- tahaj to rovno do dest.buff
                if (dest.buff == null || dest.buff.length < fileLen) dest.buff = new byte[fileLen];
            }

            while (dest.length < fileLen) {
                int ln2 = 16384;
                if (fileLen - dest.length < ln2) ln2 = fileLen - dest.length;

                cmd.cmd = 102;
                cmd.ensureDataLen(4);
                ByteBuffer bb2 = ByteBuffer.wrap(cmd.data, 0, cmd.dataLen);
                bb2.order(ByteOrder.LITTLE_ENDIAN);
                bb2.putInt(ln2);
                if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10 && cmd.dataLen <= fileLen - dest.length) {
                    if (fos != null) fos.write(cmd.data, 0, cmd.dataLen);
                    else System.arraycopy(cmd.data, 0, dest.buff, dest.length, cmd.dataLen);
                    dest.length += cmd.dataLen;
                    synchronized (strLastErr) {
                        strLastErr = String.format("%s - %s\n%d %%", fileName, context.getString(R.string.msgRcvData), (100L * dest.length) / fileLen); //musi byt 100L, inak pretecie int
                    }
                    publishProgress(6);
                } else {
                    //not ok
                    synchronized (strLastErr) {
                        strLastErr = String.format("%s\n(%s - %d %%)%s", context.getString(R.string.errReadRemoteFile), fileName, dest.length * 100 / fileLen, cmd.getErrorMessage());
                    }
                    publishProgress(-2);
                    return false;
                }
            }

            if (fos != null) {
                fos.flush();
                dest.length = 0;
            }
            return true;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            closeRemoteFile();
        }
    }

    boolean sendFile(String fileName, byte[] buff) throws Exception {
        return sendFile(fileName, buff, buff == null ? 0 : buff.length);
    }

    boolean sendFile(String fileName, byte[] buff, int bufLen) throws Exception {
        if (TextUtils.isEmpty(fileName)) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: sendFile called with empty filename";
            }
            publishProgress(-2);
            return false;
        }
        if (buff == null || bufLen == 0) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: sendFile called with empty data";
            }
            publishProgress(-2);
            return false;
        }
        if (!openRemoteFile(fileName, 2, 2, false)) return false;

        try {
            int ln = 0;
            CommCommand cmd = new CommCommand();
            while (ln < bufLen) {
                int ln2 = 16384;
                if (bufLen - ln < ln2) ln2 = bufLen - ln;
                if (!sendCommand(103, buff, ln, ln2)) {
                    synchronized (strLastErr) {
                        strLastErr = String.format("%s\n(%s - %d %%)", context.getString(R.string.errWriteRemoteFile), fileName, (ln * 100) / bufLen);
                    }
                    publishProgress(-2);
                    return false;
                } else if (receiveCommand(cmd) && cmd.cmd == 10) {
                    ln += ln2;
                    synchronized (strLastErr) {
                        strLastErr = String.format("%s - %s\n%d %%", fileName, context.getString(R.string.msgSendData), (ln * 100) / bufLen);
                    }
                    publishProgress(7);
                } else {
                    //not ok
                    synchronized (strLastErr) {
                        strLastErr = String.format("%s\n(%s - %d %%)%s", context.getString(R.string.errWriteRemoteFile), fileName, (ln * 100) / bufLen, cmd.getErrorMessage());
                    }
                    publishProgress(-2);
                    return false;
                }
            }
            return true;
        } finally {
            closeRemoteFile();
        }
    }

    public boolean sendCommand(CommCommand cmd) throws IOException {
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;
        if (cmd.data == null || cmd.data.length < cmd.dataLen) cmd.dataLen = 0;
        writeIntLE(cmd.cmd);
        writeIntLE(cmd.dataLen);
        if (cmd.dataLen > 0) streamOut.write(cmd.data, 0, cmd.dataLen);
        streamOut.flush();
        return true;
    }

    public boolean sendCommand(int cmdCode, byte[] data, int off, int len) throws IOException {
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;
        if (data == null || data.length - off < len) len = 0;
        writeIntLE(cmdCode);
        writeIntLE(len);
        if (len > 0) streamOut.write(data, off, len);
        streamOut.flush();
        return true;
    }

    public boolean receiveCommand(CommCommand cmd) throws Exception {
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;
        if (cmd == null) return false;

        cmd.reset();
        cmd.cmd = readIntLE();
        int len = readIntLE();
        if (len < 0) throw new IOException("Invalid data length: " + len);
        cmd.ensureDataLen(len);
        if (cmd.dataLen > 0) streamIn.readFully(cmd.data, 0, cmd.dataLen);
        return true;
    }

    void writeIntLE(int num) throws IOException {
        streamOut.write(num & 0xFF);
        streamOut.write((num >> 8) & 0xFF);
        streamOut.write((num >> 16) & 0xFF);
        streamOut.write((num >> 24) & 0xFF);
    }

    int readIntLE() throws IOException {
        int b1 = streamIn.read() & 0xFF;
        int b2 = streamIn.read() & 0xFF;
        int b3 = streamIn.read() & 0xFF;
        int b4 = streamIn.read() & 0xFF;

        return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
    }

}
