/*
 * Hands out one lazily created instance that builds SQL helpers bound to a data source. The
 * no-argument methods read the default scan configuration. The id-taking ones look up the named
 * configuration and fail with DAOException code 0031 when it is absent. Each helper gets a fresh
 * object carrying that configuration's dialect and, except for Pandora, a MyBatis SqlSession from
 * MybatisSqlSessionContext for the same source. Jdbc receives only a session and no dialect.
 */
package com.evvino.aeolus.dao;

import com.evvino.aeolus.config.AeolusConfig.ScanConfig;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;

import org.apache.ibatis.session.SqlSession;

public class ActiveRecordDAOImpl implements ActiveRecordDAO {

	private static ActiveRecordDAO activeRecordDAO=null;
	
	private ActiveRecordDAOImpl(){
		
	}
	
	/**
	 * Synchronized so concurrent first calls cannot each create an instance; the private
	 * constructor leaves this as the only way to obtain one.
	 */
	public static synchronized ActiveRecordDAO getInstance(){
		if(activeRecordDAO==null){
			activeRecordDAO=new ActiveRecordDAOImpl();
		}
		return activeRecordDAO;
	}
	
	@Override
	public Statement statement() {
		ScanConfig dscf=AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanConfig();
		Statement satement=new Statement();
		satement.setDialect(dscf.getDialect());
		satement.setSession(MybatisSqlSessionContext.getSqlSession());
		return satement;
	}

	@Override
	public Auto auto() {
		ScanConfig dscf=AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanConfig();
		// Auto needs a data-source id for its Tables' metadata lookups, so the default form passes
		// the default configuration's id; Statement and Sql take none.
		Auto auto=new Auto(dscf.getId());
		auto.setDialect(dscf.getDialect());
		auto.setSession(MybatisSqlSessionContext.getSqlSession());
		return auto;
	}

	@Override
	public Sql sql(String sql) {
		ScanConfig dscf=AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanConfig();
		Sql s=new Sql(sql);
		s.setSession(MybatisSqlSessionContext.getSqlSession());
		s.setDialect(dscf.getDialect());
		return s;
	}

	@Override
	public Sql sql(String id, String sql) throws DAOException {
		ScanConfig scf=AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getScanConfig(id);
		// The configuration is checked before any session is requested, so an unknown id fails
		// without touching MybatisSqlSessionContext.
		if(scf==null){
			throw new DAOException("0031");
		}
		Sql s=new Sql(sql);
		s.setSession(MybatisSqlSessionContext.getSqlSession(id));
		s.setDialect(scf.getDialect());
		return s;
	}

	@Override
	public Statement statement(String id) throws DAOException{
		ScanConfig scf=AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getScanConfig(id);
		if(scf==null){
			throw new DAOException("0031");
		}
		Statement satement=new Statement();
		satement.setDialect(scf.getDialect());
		satement.setSession(MybatisSqlSessionContext.getSqlSession(id));
		return satement;
	}

	@Override
	public Auto auto(String id) throws DAOException {
		ScanConfig scf=AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getScanConfig(id);
		if(scf==null){
			throw new DAOException("0031");
		}
		Auto auto=new Auto(id);
		auto.setDialect(scf.getDialect());
		auto.setSession(MybatisSqlSessionContext.getSqlSession(id));
		return auto;
	}
	@Override
	public Jdbc jdbc() {
		// Unlike the other default forms, this one never reads the scan configuration.
		SqlSession session=MybatisSqlSessionContext.getSqlSession();
		return new Jdbc(session);
	}

	@Override
	public Jdbc jdbc(String id) throws DAOException{
		ScanConfig scf=AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getScanConfig(id);
		if(scf==null){
			throw new DAOException("0031");
		}
		return new Jdbc(MybatisSqlSessionContext.getSqlSession(id));
	}

	@Override
	public Pandora pandora() throws DAOException {
		// Pandora receives only the id and dialect; no session is set on it here.
		ScanConfig dscf=AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanConfig();
		Pandora pandora=new Pandora(dscf.getId());
		pandora.setDialect(dscf.getDialect());
		return pandora;
	}

	@Override
	public Pandora pandora(String id) throws DAOException {
		ScanConfig scf=AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getScanConfig(id);
		if(scf==null){
			throw new DAOException("0031");
		}
		// Uses the configuration's own id, which is the one just looked up by id.
		Pandora pandora=new Pandora(scf.getId());
		pandora.setDialect(scf.getDialect());
		return pandora;
	}

}
