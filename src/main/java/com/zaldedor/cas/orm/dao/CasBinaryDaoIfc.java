/*
 * Adds to the core DAO the operations that move binary content: reading its stored file, listing
 * rows waiting for upload or download, and marking each step done.
 */
package com.zaldedor.cas.orm.dao;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.BinaryEntity;

import java.io.FileInputStream;
import java.util.List;

public interface CasBinaryDaoIfc<B extends BinaryEntity> extends CoreDaoIfc<B>
{
	FileInputStream openContentInput(B entity) throws TechnicalException;

	List<B> getToBeUpload() throws TechnicalException;

	List<B> getToBeDownload() throws TechnicalException;

	void setUploaded(B entity) throws TechnicalException;

	void saveContentFromServer(B entity) throws TechnicalException;

}
