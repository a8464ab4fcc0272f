/*
 * Runs a three-step device provisioning sequence: generate a device key pair, upload the device
 * public keys together with the stored device ID and PIN, then fetch the server's public key and
 * save it into the same API settings table. Before each step it logs and posts a progress code to
 * the service messenger, so listeners receive PROV_GENERATING_KEY, PROV_UPLOADING_KEYS and
 * PROV_DOWNLOADING_KEY in that order. The steps run in sequence, and an exception from any step
 * stops the later ones. SQL failures become TechnicalException, and exceptions raised by the REST
 * manager propagate unchanged.
 */
package com.zaldedor.cas.synchronization.rest;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.DeviceIsAlreadyProvisionedException;
import com.zaldedor.cas.log.app.exception.DeviceIsNotProperlyProvisionedException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.virtual.Provision;
import com.zaldedor.cas.synchronization.service.SyncMessage;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.EncryptionManager;

import java.sql.SQLException;

public class ProvisioningManager {

    private RestManager restM;
    private WorkerToServiceIfc serviceMessanger;
    private EncryptionManager encryptionM;


    /**
     * Reads and updates CasApiSetting rows by their setting ID constants. The upload step and the
     * server-key step both use it.
     */
    private SimpleDaoIfc<CasApiSetting> apiSettingDao;


    public ProvisioningManager(DatabaseHelper helper, WorkerToServiceIfc serviceMessanger, RestManager restM){

        this.restM = restM;
        this.serviceMessanger = serviceMessanger;
        encryptionM = new EncryptionManager(helper);
        apiSettingDao = helper.getSimpleDao(CasApiSetting.class);

    }


	/**
	 * Generates the device key pair, uploads the device public keys and
	 * downloads the server public key.
	 *
	 * @throws TechnicalException
	 * @throws BusinessException
	 * @throws DeviceIsNotProperlyProvisionedException
	 * @throws DeviceIsAlreadyProvisionedException
	 */

    public void startProvisioning() throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

        SLog.i("Provisioning: generate Key pair.");
        serviceMessanger.message(SyncMessage.PROV_GENERATING_KEY);
        // If key generation throws, no upload or download is attempted and their progress messages
        // are never sent.
        createKeyPair();

        SLog.i("Provisioning: upload keys.");
        serviceMessanger.message(SyncMessage.PROV_UPLOADING_KEYS);
        uploadDevicePublicKeys();

        SLog.i("Provisioning: Download keys.");
        serviceMessanger.message(SyncMessage.PROV_DOWNLOADING_KEY);
        downloadServerPublicKey();

    }

    private void createKeyPair() throws TechnicalException {

        EncryptionManager.generateDeviceKeyPair();
    }

    private void uploadDevicePublicKeys() throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

        try {

            // All four settings are read before the request is built, so a database error aborts
            // the upload before anything is sent.
            CasApiSetting devicePublicSsh = apiSettingDao.queryForId(CasApiSetting.ID_DEVICE_PUBLIC_KEY_OPENSSH);
            CasApiSetting devicePublicPem = apiSettingDao.queryForId(CasApiSetting.ID_DEVICE_PUBLIC_KEY_PEM);
            CasApiSetting deviceId = apiSettingDao.queryForId(CasApiSetting.ID_DEVICEID);
            CasApiSetting devicePin = apiSettingDao.queryForId(CasApiSetting.ID_DEVICE_PIN);

            Provision prov = new Provision();
            // The device-ID setting goes into the Provision's serverId field. The PEM key goes
            // into the SSL key field.
            prov.setServerId(deviceId.getValue());
            prov.setDevicePublicKeySsh(devicePublicSsh.getValue());
            prov.setDevicePublicKeySsl(devicePublicPem.getValue());
            prov.setPin(devicePin.getValue());

            restM.uploadDevicePublicKeys(prov);

        } catch (SQLException e) {

            // Storage errors are wrapped so callers only need to handle one checked type for them.
            // The SQLException is kept as the cause.
            throw new TechnicalException(e);
        }
    }

    private void downloadServerPublicKey() throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

        try {
            // The server key is requested first. A database failure after this point leaves the
            // downloaded key unsaved.
            Provision provEntity = restM.downloadServerPublicKey();

            // The existing server-key row is fetched and updated in place rather than inserted.
            // This relies on the row already being present.
            CasApiSetting serverPublic = apiSettingDao.queryForId(CasApiSetting.ID_SERVER_PUBLIC_KEY);
            serverPublic.setValue(provEntity.getServerPublicKey());
            apiSettingDao.update(serverPublic);

        } catch (SQLException e) {

            throw new TechnicalException(e);
        }
    }

}
