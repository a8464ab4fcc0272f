/*
 * Collects pending synchronization records into one XML batch, encrypts and zips it, uploads it
 * over SFTP, and then marks the batch and each record as sent. Callers must call setSyncRequest
 * and fetchBatchTransactionLimit first, because sendEntities and sendBatchFile read syncRequest
 * and transactionLimit without checks. sendEntities uses each entity's mapper and xmlTransaction
 * to turn it into a transaction string. addBatchEntity appends that string to batchContent and
 * records the entity with its DAO in entitiesToSend. When that map reaches the limit the batch is
 * sent automatically; anything below the limit stays buffered until sendBatchFile is called
 * directly.
 */
package com.zaldedor.cas.synchronization.batch;

import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.dao.CoreDaoIfc;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.orm.entity.core.CasBatch;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncTable;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.synchronization.SyncRequest;
import com.zaldedor.cas.synchronization.mapper.MapperIfc;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.interfaces.SftpManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class BatchManager {

	private DatabaseHelper helper;
	private WorkerToServiceIfc serviceMessanger;
	/**
	 * Pairs each buffered entity with the DAO that supplied it, so that after upload every entity
	 * is marked sent through its own DAO even when one batch mixes tables; its size is what is
	 * compared with transactionLimit.
	 */
	private Map<SyncEntity, SyncDaoIfc> entitiesToSend;
	/**
	 * Holds the concatenated transaction elements of the batch being built; addTransaction creates
	 * it on first use, and it is replaced with an empty buffer only after a successful send.
	 */
	private StringBuffer batchContent;
	/**
	 * Null until fetchBatchTransactionLimit runs; addBatchEntity unboxes it, so a null value
	 * throws NullPointerException on the first added entity.
	 */
	private Integer transactionLimit;
	/**
	 * Shared request context: sendEntities writes the table id and current entity into it, and
	 * xmlBatch and sendBatchFile read its user, device data and last sync time.
	 */
	private SyncRequest syncRequest;

	private SimpleDateFormat xsdDateTimeFormat;
	private EncryptionManager encryptM;
	private SftpManager sftpManager;

	private CoreDaoIfc<CasBatch> batchDao;

	public BatchManager(DatabaseHelper helper, WorkerToServiceIfc serviceMessanger,SftpManager sftpManager) {
		this.helper = helper;
		this.serviceMessanger = serviceMessanger;
		this.entitiesToSend = new HashMap<SyncEntity, SyncDaoIfc>();
		this.xsdDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		this.encryptM = new EncryptionManager(helper);
		this.sftpManager = sftpManager;
		batchDao = helper.getBatchDao();
	}

	
	public void batchEntities(SyncDaoIfc dao, Integer syncEntityId, MapperIfc mapper, CasUser user) throws TechnicalException,
					BusinessException {
		sendEntities(dao, syncEntityId, mapper, user);

	}


	/**
	 * Fetches the entities waiting for synchronization and adds them to the
	 * batch; the batch file is sent whenever the transaction limit is reached.
	 * 
	 * @param dao
	 * @param syncEntityId
	 * @param mapper
	 * @param userToSync
	 * @throws TechnicalException
	 * @throws BusinessException
	 */
	public <B, V extends SyncEntity> void sendEntities(SyncDaoIfc<B, V> dao, Integer syncEntityId, MapperIfc<B> mapper,
					CasUser userToSync) throws TechnicalException, BusinessException {
		// A null mapper, or one that allows neither PUT nor POST, skips the table entirely even
		// when records are pending.
		if (mapper != null
						&& (mapper.allowPUT() || mapper.allowPOST())) {

			List<V> toBeSync = dao.getToBeSynchronized(userToSync);
			if (toBeSync.isEmpty()) {
				return;
			}
			try {
				CasSyncTable sync = helper.getSimpleDao(CasSyncTable.class).queryForId(syncEntityId);
				syncRequest.setTableId(syncEntityId);
				for (V vEntity : toBeSync) {
					// The transaction id is assigned before the XML is built, because
					// xmlTransaction writes it into the TRID element.
					dao.setTransactionId(vEntity, syncEntityId);
					syncRequest.setEntity(vEntity);
					Map<String, String> data = mapper.getPairs(dao.getBaseEntity(vEntity), vEntity.getType()
									.getId());
					// This may call sendBatchFile mid-loop, so one call can upload several
					// batches; with a limit of 50 and 120 pending entities, batches go out after
					// the 50th and 100th, and the last 20 stay buffered.
					addBatchEntity(vEntity, sync.getUrl(), data, dao);
				}
			} catch (SQLException e) {
				throw new TechnicalException(e);
			}

		}
	}

	/**
	 * @param entity
	 * @param url
	 * @param data
	 * @param dao
	 * @throws TechnicalException
	 */
	private <B, V extends SyncEntity> void addBatchEntity(V entity, String url, Map<String, String> data,
					SyncDaoIfc<B, V> dao) throws TechnicalException {
		JSONObject jsonOb = new JSONObject(data);

	    // For any type other than CREATE, the record is addressed by the server id that
	    // xmlTransaction appends to the URL, so the id key is dropped from the JSON body.
	    if (entity.getType().getId() != CasSyncType.CREATE) {
	      jsonOb.remove("id");
	    }
		String xmlTransaction = xmlTransaction(entity, url, jsonOb.toString());
		addTransaction(xmlTransaction);
		entitiesToSend.put(entity, dao);
		// The check runs after each addition, so a batch sent this way holds exactly
		// transactionLimit entities; a limit of 1 sends after every entity.
		if (entitiesToSend.size() >= transactionLimit) {
			sendBatchFile();
		}
	}


	/**
	 * Builds one transaction element from the entity's transaction id, the verb for its sync type,
	 * the current time, the target URL and the escaped JSON body. Ampersands are replaced before
	 * angle brackets, so the inserted &lt; and &gt; are not escaped again. CREATE targets the
	 * table URL and prefixes the body with content=. Other types target url/serverId: a base URL
	 * ending in parties with server id 42 gives parties/42.
	 */
	private <S extends SyncEntity> String xmlTransaction(S entity, String url, String jsonString) {

		StringBuffer xml = new StringBuffer();
		// field values may hold the characters that XML reserves
		jsonString = jsonString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String s1 = "<transaction>" + "\n";
		String s2 = "<TRID>" + entity.getTransactionId() + "</TRID>" + "\n";
		String s3 = "<HTTP>" + getHttpType(entity.getType().getId()) + "</HTTP>" + "\n";
		String s4 = "<TransactionTime>" + xsdDateTimeFormat.format(new ServerDate()) + "</TransactionTime>" + "\n";
		String s5 = entity.getType().getId() == CasSyncType.CREATE ? "\t<URL>" + url + "</URL>" + "\n" : "\t<URL>" + url + "/"
						+ entity.getServerId() + "</URL>" + "\n";
		String s6 = entity.getType().getId() == CasSyncType.CREATE ? "\t<CONTENT>content=" + jsonString + "</CONTENT>" + "\n"
						: "\t<CONTENT>" + jsonString + "</CONTENT>" + "\n";
		String s7 = "</transaction>" + "\n";
		xml.append(s1 + s2 + s3 + s4 + s5 + s6 + s7);

		return xml.toString();
	}

	/**
	 * Does nothing while no entity is buffered. The batch row is created before the upload, and
	 * the batch and its entities are marked sent only after the upload returns. If any step throws
	 * or validation fails, the map and buffer stay intact, so the same transactions go into the
	 * next send.
	 */
	public void sendBatchFile() throws TechnicalException {
		SLog.i("BATCH >> sendBatchFile=" + (entitiesToSend != null ? ".size=" + entitiesToSend.size() : "<null>"));
		if (entitiesToSend == null || entitiesToSend.size() == 0) {
			return;
		}
		String batchXml = xmlBatch(batchContent.toString());

		// Log only the transactions, the batch header carries the API key
		SLog.i(batchContent.toString());
		if (!validateXml(batchXml)) {
			SLog.e("batch xml validation error");
			return;
		}
		SLog.i("batch xml validated");

		// A fresh random key encrypts the batch XML with RC4. The key is then RSA-encrypted and
		// Base64-encoded to form the envelope, and both are packed into the zip.
		byte[] rcKey = EncryptionManager.getRandomKey();
		byte[] rckeyEncRsa = EncryptionManager.encryptRSA(rcKey);
		byte[] rckey64EncRsa = EncryptionManager.base64Encode(rckeyEncRsa);
		byte[] batchXmlRc4Base64 = EncryptionManager.base64Encode((EncryptionManager.encryptRc4(rcKey,
						batchXml.getBytes())));

		CasBatch batchEntity = new CasBatch(entitiesToSend.size());

		batchDao.create(batchEntity, syncRequest.getUser());

		byte[] zipFile = createBatchZipBinary(rckey64EncRsa, batchXmlRc4Base64);
		sftpManager.upload(batchEntity.getFileName(), "transactions/in", new ByteArrayInputStream(zipFile));

		batchDao.sent(batchEntity);
		for (SyncEntity entity : entitiesToSend.keySet()) {
			@SuppressWarnings("rawtypes")
			SyncDaoIfc dao = entitiesToSend.get(entity);
			dao.sent(entity, batchEntity);
		}

		// Reset only after every entity has been marked sent, ready for the next batch.
		entitiesToSend.clear();
		batchContent = new StringBuffer();

	}

	/**
	 * Packs the encrypted payload as payload.dat and the encrypted key as envelope.key into an
	 * in-memory zip.
	 */
	private byte[] createBatchZipBinary(byte[] envelope, byte[] payload) throws TechnicalException {

		ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);

			ZipEntry payloadEntry = new ZipEntry("payload.dat");
			payloadEntry.setSize(payload.length);
			zos.putNextEntry(payloadEntry);
			zos.write(payload);
			zos.closeEntry();

			ZipEntry envelopeEntry = new ZipEntry("envelope.key");
			envelopeEntry.setSize(envelope.length);
			zos.putNextEntry(envelopeEntry);
			zos.write(envelope);
			zos.closeEntry();

			// Closing the stream writes the zip's central directory; reading the bytes before this
			// would give an incomplete archive.
			zos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Builds the XML File containing the list of transactions.
	 */
	private String xmlBatch(String content) {
		StringBuffer xml = new StringBuffer();
		String apiKey = null;

		// The key is the user token and the device id joined by a colon; token abc and device 7
		// give abc:7.
		apiKey = syncRequest.getUser().getToken() + ":" + syncRequest.getDeviceId();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "\n");
		xml.append("<batchtransaction" + "\n");
		xml.append("\tSMOPA-ApiKey=\"" + apiKey + "\"" + "\n");
		xml.append("\tSMOPA-IMEI=\"" + syncRequest.getDeviceSerialNumber() + "\"" + "\n");
		xml.append("\tSMOPA-OSVersion=\"2.1\"" + "\n");
		xml.append("\tSMOPA-ArchitectureVersion=\"0.1\"" + "\n");
		xml.append("\tSMOPA-ApplicationVersion=\"1\"" + "\n");
		xml.append("\tSMOPA-DeviceTime=\"" + xsdDateTimeFormat.format(new ServerDate()) + "\"" + "\n");
		xml.append("\tSMOPA-LastSync=\"" + xsdDateTimeFormat.format(syncRequest.getLastSynced()) + "\"" + "\n");
		xml.append(">" + "\n");
		xml.append(content);
		xml.append("</batchtransaction>" + "\n");
		return xml.toString();
	}

	private void addTransaction(String xmlTransaction) {
		// Created on first use, so the first transaction can be added before any send has reset
		// the buffer.
		if (batchContent == null) {
			batchContent = new StringBuffer();
		}
		batchContent.append(xmlTransaction);
	}

	/**
	 * Returns the verb written into the HTTP element; any other value returns null, which the
	 * concatenation writes as the text null.
	 */
	private String getHttpType(int syncType) {
		if (syncType == CasSyncType.CREATE) {
			return "POST";
		} else if (syncType == CasSyncType.UPDATE) {
			return "PUT";
		} else if (syncType == CasSyncType.DELETE) {
			return "DELETE";
		}
		return null;
	}

	/*
	 * No validation is performed yet; every batch is accepted.
	 */
	private Boolean validateXml(String xml) throws TechnicalException {
		return true;
	}

	public void fetchBatchTransactionLimit() throws TechnicalException {
		// Reads the limit from configuration; it must run before the first entity is added.
		transactionLimit = SConf.getInteger("SYNC_BATCH_TRANS");
	}

	public void setSyncRequest(SyncRequest syncRequest) {
		this.syncRequest = syncRequest;
	}

	/**
	 * Errors are passed to the service messenger and logged rather than thrown, so the caller
	 * carries on.
	 */
	public void updateBatchEntities(String tableName) {
		try {
			helper.getBatchDao().updateBatchEntities(tableName);
		} catch (TechnicalException e) {
			serviceMessanger.exception(e);
			SLog.e(e);
		}
	}

}
