package com.zaldedor.cas.utils.interfaces;

import com.jcraft.jsch.ChannelSftp;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.utils.SftpManagerMockup;
import com.zaldedor.cas.utils.SftpManagerReal;

import java.io.Closeable;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

/**
 * Closeable base for SFTP access. newInstance picks the mockup or the real implementation.
 */
public abstract class SftpManager implements Closeable {

    /**
     * Static, so it applies to every instance created afterwards by newInstance.
     */
    private static boolean mockup = false;

    public static SftpManager newInstance() {
        return mockup ? new SftpManagerMockup() : new SftpManagerReal();
    }

    public static void setMockup(boolean mockup) {
        SftpManager.mockup = mockup;
        SLog.i("Set sftp mockup: "+mockup);
    }

    /**
     * In mockup mode this returns true without connecting. Otherwise it connects with the database
     * helper and lists the remote working directory. A non-null listing gives true; any Throwable
     * is logged and gives false. The connection is closed either way.
     */
    public static boolean test(){
        if(mockup) return true;
        SftpManager sftpManger = null;
        try{
            sftpManger = SftpManager.newInstance();
            sftpManger.connect(CASConf.getDbHelper());

            // connect to sftp
            ChannelSftp sftp = sftpManger.getChannel();
            // list remote content
            Vector<?> vv = sftp.ls(".");
            if (vv != null) {
                for(int i=0; i< vv.size(); i++){
                    Object obj = vv.elementAt(i);
                    // ls returns a raw Vector. Entries that are not LsEntry are skipped.
                    if (obj instanceof ChannelSftp.LsEntry) {
                        SLog.d("Filename: " + ((ChannelSftp.LsEntry)obj).getFilename());
                    }
                }
                return true;
            }else{
                SLog.d("vv==null");
            }
        }catch(Throwable t){
            SLog.e(t);
        }finally{
            if(sftpManger != null) sftpManger.close();
        }
        return false;
    }

    /** You need usually call it only once before connection */
    public abstract void useSFTPKey(boolean useSFTPKey);

    public abstract void connect(DatabaseHelper dbHelper) throws TechnicalException;

    public abstract ChannelSftp getChannel();

    public abstract void upload(String fileName, String directory, InputStream fileContent) throws TechnicalException;

    public abstract void upload(String fileName, String directory, String localFilePath) throws TechnicalException;

    public abstract InputStream download(String fileName, String directory) throws TechnicalException;

    public abstract void download(String remoteDir, String remoteFileName, String destinationPath) throws TechnicalException;

    /**
     * Redeclared without IOException, so callers need no checked-exception handling.
     */
    public abstract void close();

    /**
     * The names in the directory that end with the suffix.
     */
    public abstract List<String> ls(String directory, String suffix) throws TechnicalException;

    public abstract List<String> ls(String remoteDir) throws TechnicalException;

    public abstract boolean isValid();

    public abstract void cd(String remoteDir) throws TechnicalException;
}
