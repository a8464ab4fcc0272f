/*
 * Opens a JSch SFTP session with key authentication and runs uploads, downloads, listings and
 * directory changes over one shared ChannelSftp. connect(helper) reads the keys from the database
 * and the host, port, user, timeout and retry count from SConf, then the parameterized connect
 * retries the handshake. Each public operation wraps its work in an SftpTask handed to execute,
 * which checks the channel with isValid, reconnects through tryConnectAndGetChannel when needed
 * and reruns the task on failure. Remote paths are resolved against a home directory from the
 * license, and lastDir records the directory that isValid probes.
 */
package com.zaldedor.cas.utils;

import android.text.TextUtils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.synchronization.service.SyncMessage;
import com.zaldedor.cas.utils.interfaces.SftpManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Manager for SFTP connexions
 * 
 */
public class SftpManagerReal extends SftpManager {

	/**
	 * channel to the sftp server
	 */
	private ChannelSftp channel = null;

	/**
	 * Remember the last directory a change was attempted to in this channel
	 */
	private String lastDir = null;

	/**
	 * Number of extra attempts after the first, used by both the handshake loop in connect and the
	 * task loop in execute; it stays 3 until connect(helper) overwrites it from
	 * SYNC_CONNECTION_RETRIES, so with 3 a task runs at most four times.
	 */
	private int retries = 3;

	/**
	 * Chooses which stored key pair connect(helper) reads; it is read only there, so useSFTPKey
	 * must be called before connecting.
	 */
	private boolean useSFTPKey;

	public SftpManagerReal(DatabaseHelper helper) {
		// The helper is ignored; the key settings come from the helper later passed to connect.
		this();
	}
	
	public SftpManagerReal(){
		// we setup the logger
		JSch.setLogger(new JSchLogger());
		useSFTPKey = false;
	}

	@Override
	public void useSFTPKey(boolean useSFTPKey) {
		this.useSFTPKey = useSFTPKey;
	}

	@Override
	public void connect(DatabaseHelper helper) throws TechnicalException {

		if (helper == null)
			throw new TechnicalException("DatabaseHelper == null");

		try {
			// Also changes the retry count that execute uses afterwards.
			this.retries = SConf.getInteger("SYNC_CONNECTION_RETRIES");
			// get config parameters
			String privateKey;
			String publicKey;
			String pkPass;

			// true reads the dedicated SFTP key pair and its passphrase; false reuses the device's
			// PEM private key and OpenSSH public key, which carry no passphrase, hence the empty
			// pkPass.
			if (useSFTPKey) {
				privateKey = helper.getSimpleDao(CasApiSetting.class)
						.queryForId(CasApiSetting.ID_SFTP_PRIVATE_KEY)
						.getValue();
				publicKey = helper.getSimpleDao(CasApiSetting.class)
						.queryForId(CasApiSetting.ID_SFTP_PUBLIC_KEY)
						.getValue();
				pkPass = helper.getSimpleDao(CasApiSetting.class)
						.queryForId(CasApiSetting.ID_SFTP_PRIVATE_KEY_PASS)
						.getValue();
			} else {
				privateKey = helper.getSimpleDao(CasApiSetting.class)
						.queryForId(CasApiSetting.ID_DEVICE_PRIVATE_KEY_PEM).getValue();
				publicKey = helper.getSimpleDao(CasApiSetting.class)
						.queryForId(CasApiSetting.ID_DEVICE_PUBLIC_KEY_OPENSSH)
						.getValue();
				pkPass = "";
			}

			String serverIp = SConf.getString("SYNC_PRIMARY_SERVER_SFTP_IP");
			String sftpLogin = SConf.getString("SYNC_SFTP_USER");

			String sftpPort = SConf
					.getString("SYNC_PRIMARY_SERVER_SFTP_PORT");
			// A missing or blank port falls back to the standard SSH port 22.
			if (sftpPort == null || "".equals(sftpPort))
				sftpPort = "22";
			int port = Integer.parseInt(sftpPort);
			// Stays 0 when SYNC_CONNECTION_TIMEOUT is blank; connect also uses this value as its
			// whole retry budget for errors other than auth failures.
			int timeout = 0;
			String timeoutStr = SConf.getString("SYNC_CONNECTION_TIMEOUT");

			if (timeoutStr != null && !"".equals(timeoutStr))
				timeout = Integer.parseInt(timeoutStr);

			connect(privateKey, publicKey, pkPass, serverIp, sftpLogin, port,
					timeout);

		} catch (Exception e) {
			// Any failure here, including a non-numeric port or timeout from parseInt, is logged
			// and rethrown as CANNOT_CONNECT_TO_SFTP_SERVER.
			SLog.e(e);
			throw new TechnicalException(new BusinessException(
					SyncMessage.CANNOT_CONNECT_TO_SFTP_SERVER, e));
		}

	}

	/**
	 * Open a Sftp pConnection on the specified host.
	 * 
	 * @param serverIp
	 * @param sftpLogin
	 * @param sftpPort
	 */
	@SuppressWarnings("deprecation")
	public void connect(String privateKey, String publicKey, String pkPass,
			String serverIp, String sftpLogin, int sftpPort, int timeout)
			throws TechnicalException {

		if (TextUtils.isEmpty(serverIp))
			throw new TechnicalException("SFTP Server IP cannot be null");

		if (TextUtils.isEmpty(sftpLogin))
			throw new TechnicalException("SFTP Username cannot be null");

		// These checks run before any network work, so an empty host, user or key fails at once
		// without retries.
		if (TextUtils.isEmpty(privateKey) || TextUtils.isEmpty(publicKey))
			throw new TechnicalException(
					"SFTP Private and public keys cannot be null");

		try {
			SLog.i("SFTP will try to connect to host=" + serverIp + ":"
					+ sftpPort + "   user=" + sftpLogin);

			JSch jSch = new JSch();

			// Registers the key pair under the login name; the strings become bytes in the
			// platform default charset.
			jSch.addIdentity(sftpLogin, privateKey.getBytes(),
					publicKey.getBytes(), pkPass.getBytes());

			Session session = null;

			JSchException ext = null;
			// Auth failures get a fixed 130000 ms budget measured from start, whatever the
			// configured timeout.
			long authTimeout = 130000;
			long start = System.currentTimeMillis();
			long ctimeout = 0;
			long rtry = 0;
			// Each pass builds a fresh Session. The loop ends on success (ext null), after retries
			// + 1 attempts, or once the time passes start + ctimeout. Example: timeout 0 and a
			// refused connection set ctimeout to 0, so after the 2 s pause the time check fails
			// and only one attempt is made; repeated "Auth fail" with retries 3 gives up to four
			// attempts 5 s apart, well inside 130000 ms.
			do {
				try {
					rtry++;
					ext = null;
					session = jSch.getSession(sftpLogin, serverIp, sftpPort);
					session.setConfig("StrictHostKeyChecking", "no");
					session.setTimeout(timeout);
					String fsession = "SFTP Connecting to:  host="
							+ session.getHost() + "  username="
							+ session.getUserName();

					SLog.i(fsession);
					session.connect(timeout);
				} catch (JSchException ex) {
					ext = ex;
					// The interrupt from sleep is swallowed, so the loop carries on either way.
					if (ex.getMessage() != null
							&& ex.getMessage().contains("Auth fail")) {
						ctimeout = authTimeout;
						try {
							SLog.w("Auth fail during SFTP connection. Waiting 5sec and trying again...");
							Thread.sleep(5000);
						} catch (InterruptedException e1) {
						}
					} else {
						ctimeout = timeout;
						try {
							SLog.w("Error while connecting to SFTP. Waiting 2sec and trying again. Error Message: "
									+ ex.getMessage());
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
						}
					}
				}
			} while (retries >= rtry
					&& ext != null
					&& System.currentTimeMillis() < start + ctimeout);

			// The last exception escapes to the outer catch, which wraps it as
			// CANNOT_CONNECT_TO_SFTP_SERVER.
			if (ext != null) {

				if (ext.getMessage() != null
						&& ext.getMessage().contains("Auth fail"))
					SLog.e("Timeout "
							+ authTimeout
							+ " ms execed and Auth faild occurs.", ext);

				throw ext;
			}

			// Reached only when the last attempt connected, so session is non-null here.
			this.channel = (ChannelSftp) session.openChannel("sftp");
			if (!channel.isConnected())
				channel.connect(timeout);

			// default directory is the home
			lastDir = "/";

			SLog.i("SFTP Connected successfully:  host="
					+ channel.getSession().getHost() + "  username="
					+ channel.getSession().getUserName());

		} catch (JSchException e) {
			throw new TechnicalException(new BusinessException(
					SyncMessage.CANNOT_CONNECT_TO_SFTP_SERVER, e));
		}
	}

	/**
	 * @return the channel
	 */
	@Override
	public ChannelSftp getChannel() {
		return channel;
	}

	/**
	 * If the channel is connected the channel will be returned, if not this
	 * method will try to create a new connection. The config parameters of this
	 * class will be used
	 * 
	 * @return
	 * @throws TechnicalException
	 */
	private ChannelSftp tryConnectAndGetChannel() throws TechnicalException {

		// isValid probes by changing into lastDir, so a channel that passes is left in that
		// directory.
		if (isValid()) {
			return this.channel;
		} else {
			// Releases the old session before connect replaces channel; the shared database helper
			// comes from CASConf.
			close();
			connect(CASConf.getDbHelper());
			return this.channel;
		}
	}

	/**
	 * Uploads data from inputStream to the server. The necessary connection configuration
	 * is injected on this method.
	 * 
	 * @param fileName
	 *            the name of the file on server
	 * @param directory
	 *            on the server where the file is
	 * @param fileContent
	 *            file content
	 * @throws TechnicalException
	 */
	@Override
	public void upload(final String fileName, final String directory,
			final InputStream fileContent) throws TechnicalException {

		// Marks the start with the largest limit so each retry in execute can reset and send the
		// whole content again.
		if (fileContent.markSupported())
			fileContent.mark(Integer.MAX_VALUE);
		execute(new SftpTask() {
			@Override
			public Object run(ChannelSftp sftp)throws TechnicalException,
					SftpException {
				SLog.i("START  uploading:   fileName=" + fileName + " path="
						+ directory.toString());
				long length = 0;
				long start = System.nanoTime();
				cd(directory);
				
				// a retry sends the content again from its start
				try {
					// Without mark support only a FileInputStream can be rewound, through its
					// channel position; any other stream continues from wherever the previous
					// attempt stopped.
					if (fileContent.markSupported())
						fileContent.reset();
					else if (fileContent instanceof FileInputStream)
						((FileInputStream) fileContent).getChannel().position(0);
				} catch (IOException e) {
					throw new TechnicalException(e);
				}
				// A fresh counting wrapper per attempt, so the logged size covers only this
				// attempt.
				InputStreamStat iss = new InputStreamStat(fileContent);
				
				sftp.put(iss, fileName);
				
				length = iss.getLength();
				
				
				// Nanoseconds to milliseconds. Example: 2,048,000 bytes in 1000 ms gives 2048
				// bytes per ms, logged as 2048 KB/s with filesize 2000 KB.
				double time = (System.nanoTime() - start) / 1000000.0;
				double speed = length/time; // bytes per ms, roughly KB/s

				SLog.i("FINISH uploading:    fileName="
						+ fileName + " path=" + directory.toString()
						+ " finished in " + time + " ms  " + speed
						+ " KB/s filesize: " + (length / 1024) + " KB");
				 
				return null;
			}
		});

	}
	
	
	/**
	 * Pass-through stream that counts the bytes handed to its reader, so upload can log the
	 * transferred size without knowing the length beforehand.
	 */
	private class InputStreamStat extends InputStream{
		private InputStream is;
		private long len;
		
		public InputStreamStat(InputStream is){
			this.is = is;
			this.len = 0;
		}
		
		
		public long getLength(){
			return len;
		}


		@Override
		public int read() throws IOException {
			int ret = is.read();
			if (ret != -1)
				len++;
			return ret;
		}


		@Override
		public int read(byte[] buffer) throws IOException {
			int ret = is.read(buffer);
			// End of stream returns -1 and an empty read 0, so only positive results add to the
			// count.
			if (ret > 0)
				len+=ret;
			return ret;
		}


		@Override
		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			int ret = is.read(buffer, offset, length);
			if (ret > 0)
				len+=ret;
			return ret;
		}


		@Override
		public long skip(long byteCount) throws IOException {
			long ret = is.skip(byteCount);
			// Skipped bytes count as consumed, so the total tracks the position reached rather
			// than bytes read.
			len+=ret;
			return ret;
		}


		@Override
		public void close() throws IOException {
			is.close();
		}


		@Override
		public int hashCode() {
			return is.hashCode();
		}


		@Override
		public int available() throws IOException {
			return is.available();
		}


		@Override
		public String toString() {
			return is.toString();
		}


		@Override
		public synchronized void reset() throws IOException {
			// The count restarts with the underlying position, keeping it equal to the bytes
			// consumed since the mark.
			this.len = 0;
			is.reset();
		}


		@Override
		public boolean markSupported() {
			return is.markSupported();
		}


		@Override
		public void mark(int readlimit) {
			is.mark(readlimit);
		}


		@Override
		public boolean equals(Object o) {
			return is.equals(o);
		}
		
		
	}

	@Override
	public void upload(final String fileName, final String directory, final String localFilePath)
			throws TechnicalException {
		
		execute(new SftpTask() {
			
			@Override
			public Object run(ChannelSftp sftp) throws TechnicalException, SftpException {
				SLog.i("START  uploading:   fileName=" + fileName + " path="
						+ directory.toString());
				long length = 0;
				long start = System.nanoTime();
				// The size is taken from the local file before sending and serves only the log
				// line; File.length gives 0 for a missing file.
				File f = new File(localFilePath);
				length = f.length();
				cd(directory);
				sftp.put(localFilePath, fileName);

				double time = (System.nanoTime() - start) / 1000000.0;
				double speed = length/time; // bytes per ms, roughly KB/s

				SLog.i("FINISH uploading:    fileName="
						+ fileName + " path=" + directory.toString()
						+ " finished in " + time + " ms  " + speed
						+ " KB/s filesize: " + (length / 1024) + " KB");
				
				return null;
			}
		});
	
	}

	
	/**
	 * An interface to be implemented for a task that is suposed to be executed against a connected SFTP
	 * This is somehow like a callBack method.
	 */
	private interface SftpTask{
		/**
		 * Code to be performed on an established SFTP connection
		 * @param sftp
		 * @return
		 */
		public Object run(ChannelSftp sftp)throws TechnicalException, SftpException;
	}

	/**
	 * Performs the given task. Tries <code>retries [SYNC_CONNECTION_RETRIES]</code> times to connect to the server.
	 * Tries to (re)connect before performing the given task.
	 * 
	 * @param task The task to be executed
	 * @return the object that the given task returns
	 * @throws TechnicalException
	 */
	private Object execute(SftpTask task)throws TechnicalException{
		// Stays null when DISABLE_SFTP is set, so download and ls then return null.
		Object ret = null;
		// check if we need to do the download
		if (!SLog.DISABLE_SFTP) {
			boolean succeed = false;
			int tries = 0;
			// Every pass reconnects when needed and reruns the whole task, whatever exception
			// failed it. With retries 3 the task runs at most four times, 500 ms apart; the final
			// exception is rethrown as is when it is a TechnicalException and otherwise wrapped as
			// ERROR_ISSUE_WITH_SFTP_SERVICE.
			while (!succeed) {
				tries++;
				try {
					ChannelSftp sftp = tryConnectAndGetChannel();
					ret = task.run(sftp);
					succeed = true;
				} catch (Exception e) {
					if (tries <= this.retries) {
						SLog.w("Sftp operation fail due to: "+e.getMessage()+". Tring one more time.");
						try {
							Thread.sleep(500);
						} catch (Throwable e1) {
						}
					} else {
						if(e instanceof TechnicalException)
							throw (TechnicalException)e;
						else
							throw new TechnicalException(new BusinessException(
									SyncMessage.ERROR_ISSUE_WITH_SFTP_SERVICE, e));
					}
				}
			}
		} else {
			SLog.i("Sftp taks not started because DISABLE_SFTP=true ");
		}
		
		
		
		return ret;
	}
	
	
	
	
	
	/**
	 * Opens an input stream on the given remote file.
	 */
	@Override
	public InputStream download(final String fileName, final String directory)
			throws TechnicalException {

		
		// The returned stream reads over the shared channel, so closing the manager before it is
		// read ends it.
		return (InputStream)execute(new SftpTask() {
			
			@Override
			public Object run(ChannelSftp sftp) throws TechnicalException, SftpException {
				
				InputStream fileInput;
				SLog.i("START  downloading:   fileName=" + fileName + " path="
						+ directory.toString());
				cd(directory);
				fileInput = sftp.get(fileName);
				
				SLog.i("FINISH downloading:    fileName="
						+ fileName + " path=" + directory.toString()
						+ "   [inputStream aquired]");
				return fileInput;
			}
		});
		
	}
	

	@Override
	public void download(final String remoteDir, final String remoteFileName, final String localFilePath) throws TechnicalException {
			
		execute(new SftpTask() {
			
			@Override
			public Object run(ChannelSftp sftp) throws TechnicalException, SftpException {
				InputStream is = null;
				FileOutputStream fos = null;
				try{	
					SLog.i("START  downloading:   fileName=" + remoteFileName + " path="
							+ remoteDir);
					long length = 0;
					long start = System.nanoTime();
					cd(remoteDir);
					// JSch writes the remote file straight to localFilePath; its size on disk
					// afterwards is the logged length.
					sftp.get(remoteFileName, localFilePath);
																		
					length = new File(localFilePath).length();
					
					double time = (System.nanoTime() - start) / 1000000.0;
					double speed = length/time; // bytes per ms, roughly KB/s
	
					SLog.i("FINISH downloading:  fileName="
							+ remoteFileName + " path=" + remoteDir
							+ " finished in " + time + " ms  " + speed
							+ " KB/s filesize: " + (length / 1024) + " KB");
					
				}catch(Exception e){
					// Every failure becomes a TechnicalException, which execute rethrows unchanged
					// once retries are spent.
					throw new TechnicalException(new BusinessException(SyncMessage.ERROR_ISSUE_WITH_SFTP_SERVICE, e));
				}finally{
					try {
						if(is!=null) is.close();
						if (fos != null) {
							fos.close();
						}
					} catch (Exception e) {}
				}
				return null;
			}	
		});
		
	}

	@Override
	public void close() { 
		if(channel!=null){
			// Channel first, then its session, so the connection is fully released; nulling
			// channel makes isValid false and the next execute reconnect, while lastDir is kept.
			if(channel.isConnected()) channel.disconnect();
			try {
				channel.getSession().disconnect();
			} catch (JSchException e) {
				SLog.e(e);
			}
			channel = null;
		}
	}

	/**
	 * Returns a list of file names in the given directory that ends with the
	 * given suffix
	 * 
	 * @param directory
	 * @param suffix
	 * @return
	 * @throws TechnicalException
	 */
	@Override
	public List<String> ls(String directory, String suffix)
			throws TechnicalException {
		// Filters the full listing with a case-sensitive endsWith on each name.
		ArrayList<String> list = new ArrayList<String>();

		for (String filename : ls(directory)) {
			if (filename.endsWith(suffix))
				list.add(filename);
		}
		
		return list;
	}

	@Override
	public List<String> ls(final String directory) throws TechnicalException {
		
		return (List)execute(new SftpTask() {
			@SuppressWarnings("rawtypes")
			@Override
			public Object run(ChannelSftp sftp) throws TechnicalException, SftpException {
				SLog.i("START  listing files: directory=" + directory);
				ArrayList<String> list = new ArrayList<String>();
				// The directory goes to getAbsolutePath as given, whereas cd strips a leading
				// slash first.
				String absolutePath = getAbsolutePath(sftp,directory);
				Vector vv = sftp.ls(absolutePath);
				if (vv != null) {
					for (int ii = 0; ii < vv.size(); ii++) {
						Object obj = vv.elementAt(ii);
						// Each entry's bare name is collected, directories included; other element
						// types are skipped.
						if (obj instanceof com.jcraft.jsch.ChannelSftp.LsEntry) {
							ChannelSftp.LsEntry entity = (ChannelSftp.LsEntry) obj;
							list.add(entity.getFilename());
						}
					}
				}
				else {
					SLog.d("vv==null");
				}
				SLog.i("FINISH  listing files: directory=" + directory);
				return list;
			}
		});
		
	}

	/**
	 * Returns true if the channel still connected and able to perform read
	 * operation and false otherwise.
	 * 
	 * @return
	 */
	@Override
	public boolean isValid() {
		if (channel == null)
			return false;

		if (this.lastDir == null)
			return channel.isConnected();

		return channel.isConnected() && canRead(this.lastDir);
	}

	/**
	 * Indicates if we can read from the given directory, this is of course
	 * based on the sftp user informations and read permitions of the directory.
	 * This method will change the current directory if the reading is possible.
	 * 
	 * @param readDir
	 * @return
	 */
	private boolean canRead(String readDir) {
		try {
			// The directory is recorded before trying; a failing cd makes isValid report false,
			// which sends tryConnectAndGetChannel into a reconnect.
			this.lastDir = readDir;
			cd(readDir);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Changes the current directory of the channel to the specified one.
	 * 
	 * @param relativeDir relative path
	 * @throws TechnicalException
	 */
	@Override
	public void cd(String relativeDir) throws TechnicalException {
		ChannelSftp sftp = getChannel();
		// The leading slash is stripped so the path is always taken under the home. Example: "/in"
		// becomes "in" and, with home "/data", resolves to "/data/in"; "/" resolves to "/data/".
		if(relativeDir.startsWith("/"))
			relativeDir = relativeDir.substring(1);
		
		// Stored before the change runs, so lastDir holds the target even when cd fails.
		this.lastDir = relativeDir;
		try {
			String absolutePath = getAbsolutePath(sftp, relativeDir);
			sftp.cd(absolutePath);
		} catch (SftpException e) {
			throw new TechnicalException(new BusinessException(
					SyncMessage.ERROR_ISSUE_WITH_SFTP_SERVICE, e));
		}
	}

	/**
	 * returns absolute path (home + relative path)
	 * @param sftp
	 * @param directory
	 * @return
	 * @throws SftpException
	 */
	private String getAbsolutePath(ChannelSftp sftp, String directory)
			throws TechnicalException, SftpException {
		// The license value wins; when it is absent the server's login home is used.
		String home = LicenseUtils.getPropertyFromLicense(CASConf.getAppContext(), "SYNC_SFTP_HOME");
		
		if(home == null){
			SLog.e("SYNC_SFTP_HOME is null");
			home = sftp.getHome();
		}
		
		// Adds a separator only when neither side has one, e.g. "/data" plus "in" gives
		// "/data/in".
		if(!home.endsWith("/") && !directory.startsWith("/"))
			home += "/";
		
		String absolutePath =	home + directory;
		SLog.i("SFTP: absolute path: "+absolutePath);
		return absolutePath;
	}

}
