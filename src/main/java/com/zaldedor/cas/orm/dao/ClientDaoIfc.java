/*
 * Extends the ORMLite DAO with integer ids by create, update and delete calls that record the user
 * making the change, plus lookup by id.
 */
package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.dao.Dao;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.CasUser;

public interface ClientDaoIfc<B> extends Dao<B, Integer> {

	public void update(B entity, CasUser creator) throws TechnicalException;

	public void create(B entity, CasUser creator) throws TechnicalException;

	public void delete(B entity, CasUser creator) throws TechnicalException;

	public B get(Integer id) throws TechnicalException;

}
