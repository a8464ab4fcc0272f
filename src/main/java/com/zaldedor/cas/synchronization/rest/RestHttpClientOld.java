/*
 * Wraps a RestHttpClient and, before each request, copies the transaction ID, transaction time and
 * token from a SyncRequest onto it. Every failure is converted into a BusinessException carrying a
 * SyncMessage code, and that code can optionally also be posted to the service messenger. Control
 * runs from a public method through setSyncRequest to the HTTP call, and on any exception through
 * parseException, which always throws. The wrapped client is shared state, so the transaction
 * settings from one call stay on it until the next call replaces them.
 */
package com.zaldedor.cas.synchronization.rest;

import android.content.Context;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.DeviceIsAlreadyProvisionedException;
import com.zaldedor.cas.log.app.exception.DeviceIsNotProperlyProvisionedException;
import com.zaldedor.cas.log.app.exception.NoEnoughAvaliableLicensesProvisionedException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.log.app.exception.TransactionIDAlreadyExistsException;
import com.zaldedor.cas.log.app.exception.ValidDeviceCoundNotBeFoundException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.synchronization.SyncRequest;
import com.zaldedor.cas.synchronization.service.SyncMessage;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.webservices.RestHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import static com.zaldedor.cas.synchronization.service.SyncMessage.*;

public class RestHttpClientOld {

	/**
	 * Request method codes. sendData passes them straight through to RestHttpClient.sendData as
	 * requestMethod.
	 */
	public static final int REQ_PUT = 1;
	public static final int REQ_POST = 2;
	public static final int REQ_GET = 3;


	private WorkerToServiceIfc messanger;

	private RestHttpClient httpClient;


	public RestHttpClientOld(Context appContext, WorkerToServiceIfc messanger, DatabaseHelper helper) {

		try {
			// On failure the exception is only logged and httpClient stays null. Of the methods
			// here, only destroy checks for that.
			httpClient = new RestHttpClient();

		} catch (TechnicalException e) {
			SLog.e(e);
		}

		this.messanger = messanger;

	}

	public RestHttpClient getHttpClient() {
		return httpClient;
	}

	public void determineServer(SyncRequest syncRequest) throws BusinessException {

		try {

			// Failures here are mapped by parseException with service messages always enabled.
			httpClient.determineServer();

		} catch (TechnicalException e) {

			parseException(e, true);
		}
	}

	public void setEmptyLastSync(boolean enabled) {
		httpClient.setEmptyLastSync(enabled);
	}

	private void setSyncRequest(SyncRequest syncRequest) {

		// With an entity present, the entity's transaction ID and the request's transaction time
		// are used. Without one, the ID is cleared and the server's sync start time is used
		// instead. The token is always the request's NUT.
		if (syncRequest.getEntity() != null) {
			httpClient.setCustomTransactionID(syncRequest.getEntity().getTransactionId());
			httpClient.setCustomTransactionTime(syncRequest.getTransactionTime());
		}
		else {
			httpClient.setCustomTransactionID(null);
			httpClient.setCustomTransactionTime(syncRequest.getServerStartSynchronizationTime());
		}

		httpClient.setCustomToken(syncRequest.getNUT());
	}

	/**
	 * Always throws, so callers never continue past it. TechnicalException is tested first. Each
	 * known exception type maps to one fixed code. An existing BusinessException keeps its own
	 * type, and anything else maps to ERROR_ISSUE_WITH_HTTP_SERVICE.
	 */
	private void parseException(Exception e, boolean sendMessagesToService) throws BusinessException {

		if (e instanceof TechnicalException) {

			// Later checks override this default. Example: a TechnicalException with an
			// IOException cause and the message "Cannot connect to any server" starts at 65,
			// becomes 71 because of the cause, and ends at 64 because the message check runs last.
			int msg = ERROR_WEBSERVICE_INTERNAL;

			if (e.getCause() != null) {

				if (e.getCause() instanceof IOException) {

					msg = CANNOT_CONNECT_TO_HTTP_SERVER;

				}

			}

			if (e.getMessage() != null) {

				String str = e.getMessage();

				// This is an exact, case-insensitive match on the whole message; any extra text
				// means the code is not chosen.
				if (str.equalsIgnoreCase("Cannot connect to any server")) {

					msg = ERROR_CANNOT_CONNECT_TO_ANY_SERVER;
				}

			}

			if (sendMessagesToService) {
				messanger.message(msg);
			}
			
			// The original exception is kept as the cause of the new BusinessException.
			throw new BusinessException(msg, e);


		} else if (e instanceof TransactionIDAlreadyExistsException) {

			if (sendMessagesToService) {
				messanger.message(ERROR_TRANSACTION_ID_ALREADY_EXISTS);
			}

			throw new BusinessException(ERROR_TRANSACTION_ID_ALREADY_EXISTS, e);

		} else if (e instanceof DeviceIsNotProperlyProvisionedException) {

			if (sendMessagesToService) {
				messanger.message(ERROR_DEVICE_IS_NOT_PROPERTY_PROVISIONED);
			}

			throw new BusinessException(ERROR_DEVICE_IS_NOT_PROPERTY_PROVISIONED, e);

		} else if (e instanceof DeviceIsAlreadyProvisionedException) {

			if (sendMessagesToService) {
				messanger.message(SyncMessage.PROV_FAILED_ALREADY_PROVISIONED);
			}

			throw new BusinessException(SyncMessage.PROV_FAILED_ALREADY_PROVISIONED, e);

		} else if (e instanceof ValidDeviceCoundNotBeFoundException) {

			if (sendMessagesToService) {
				messanger.message(ERROR_VALID_DEVICE_COULD_NOT_BE_FOUND);
			}

			throw new BusinessException(ERROR_VALID_DEVICE_COULD_NOT_BE_FOUND, e);

		} else if (e instanceof NoEnoughAvaliableLicensesProvisionedException) {

			if (sendMessagesToService) {
				messanger.message(ERROR_NO_ENOUGH_AVAILABLE_LICENCES);
			}

			throw new BusinessException(ERROR_NO_ENOUGH_AVAILABLE_LICENCES, e);

		} else if (e instanceof BusinessException) {

			// The exception already carries its type, so that type is forwarded and the same
			// instance is rethrown rather than wrapped.
			if (sendMessagesToService) {
				messanger.message(((BusinessException) e).getType());
			}

			throw (BusinessException) e;

		} else {

			// This branch covers everything else, including runtime exceptions, because the
			// callers catch Exception.
			if (sendMessagesToService) {
				messanger.message(ERROR_ISSUE_WITH_HTTP_SERVICE);
			}

			throw new BusinessException(ERROR_ISSUE_WITH_HTTP_SERVICE, e);

		}
	}

	protected String getResponseStr(SyncRequest syncRequest, HttpRequestBase httpRequest, String requestUrl, String requestData, boolean sendMessagesToService) throws BusinessException {

		try {

			// setSyncRequest runs inside the try, so a null syncRequest raises a
			// NullPointerException that is mapped to ERROR_ISSUE_WITH_HTTP_SERVICE.
			setSyncRequest(syncRequest);

			return httpClient.getResponseStr(httpRequest, requestUrl, requestData);

		} catch (Exception e) {

			parseException(e, sendMessagesToService);

			// Never reached, because parseException always throws; the return is needed only to
			// satisfy the compiler.
			return null;
		}
	}

	public String sendData(
			Map<String, String> data, String postAddon, int requestMethod, SyncRequest syncRequest)
			throws TechnicalException, BusinessException,TransactionIDAlreadyExistsException,
			DeviceIsNotProperlyProvisionedException,
			DeviceIsAlreadyProvisionedException {

		try {

			setSyncRequest(syncRequest);

			return httpClient.sendData(data, postAddon, requestMethod);

		} catch (Exception e) {

			// Service messages are always sent for this path, unlike getResponseStr, which lets
			// the caller choose.
			parseException(e, true);

			return null;

		}
	}

	public Boolean testConnection(SyncRequest syncRequest) {
		return httpClient.testConnection();
	}


	public InputStream downloadFile(SyncRequest syncRequest, String filename) {

		try {

			setSyncRequest(syncRequest);

			return httpClient.downloadFile(filename);

		} catch (Exception e) {

			// downloadFile declares no checked exceptions, so the mapped BusinessException is
			// passed to the messenger and null is returned; callers must check for null.
			try {
				parseException(e, true);
			} catch (BusinessException e1) {
				messanger.exception(e1);
			}

			return null;
		}
	}

    /**
     * Requests data from the server with a GET request
     * and returns the response as a list.
     *
     * @param urlAddon
     *            to append to the base url (e.g. /user )
     * @param filter
     *            filter passed along with the request
     * @return the list of data from the server
     * @throws BusinessException
     * @throws TechnicalException
     * @throws DeviceIsAlreadyProvisionedException
     * @throws DeviceIsNotProperlyProvisionedException
     */
    public List<String> getListData(String urlAddon, SyncRequest syncRequest, String filter) throws TechnicalException,
            BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

        // Clears the table ID on the SyncRequest object before it is used for this GET request.
        syncRequest.setTableId(null);
        String responseStr = getResponseStr(syncRequest, new HttpGet(), urlAddon, filter, true);
        return RestHttpClient.convertListFromJson(responseStr);

    }

	/**
	 * Requests data from the server with a GET request
	 * and returns the response as a list of key/value maps.
	 *
	 * @param urlAddon
	 *            to append to the base url (e.g. /user )
	 * @param filter
	 *            filter passed along with the request
	 * @return the list of data from the server
	 * @throws BusinessException 
	 * @throws TechnicalException 
	 * @throws DeviceIsAlreadyProvisionedException 
	 * @throws DeviceIsNotProperlyProvisionedException 
	 */
	public List<Map<String, String>> getData(String urlAddon, SyncRequest syncRequest, String filter) throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

		// Defaults to notifying the service about failures.
		return getData(urlAddon, syncRequest, filter, true);
	}



	public List<Map<String, String>> getData(String urlAddon, SyncRequest syncRequest, String filter, boolean sendMessagesToService) throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

		syncRequest.setTableId(null);
		// Passing false still throws the mapped BusinessException, but no message is posted to the
		// service.
		String responseStr = getResponseStr(syncRequest, new HttpGet(), urlAddon, filter, sendMessagesToService);
		return RestHttpClient.convertPairsFromJson(responseStr);


	}


	public void destroy() {
		SLog.i("RestHTTPClientOld onDestroy()");

		// Also covers the case where the constructor failed to create the client.
		if (httpClient != null) {
			httpClient.destroy();
		}

	}
}
