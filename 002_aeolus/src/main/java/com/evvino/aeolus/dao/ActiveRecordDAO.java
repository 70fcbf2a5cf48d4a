/*
 * Declares factories for five helper types (Sql, Statement, Auto, Jdbc, Pandora), each with a
 * default-data-source form and an id-taking form; every id-taking form declares DAOException.
 */
package com.evvino.aeolus.dao;

import com.evvino.aeolus.exception.DAOException;

public interface ActiveRecordDAO {
	public Sql sql(String sql);
	public Statement statement();
	public Auto auto();
	public Sql sql(String id,String sql) throws DAOException ;
	public Statement statement(String id) throws DAOException ;
	public Auto auto(String id) throws DAOException;
	public Jdbc jdbc();
	public Jdbc jdbc(String id) throws DAOException;
	public Pandora pandora() throws DAOException;
	public Pandora pandora(String id) throws DAOException;
}
