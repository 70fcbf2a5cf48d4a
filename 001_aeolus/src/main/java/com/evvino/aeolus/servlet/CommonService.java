/*
 * Declares getter and setter pairs through which a service exposes its ActiveRecordDAO and its
 * AeolusData.
 */
package com.evvino.aeolus.servlet;

import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.data.AeolusData;

public interface CommonService {
	
	void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO);
	ActiveRecordDAO getActiveRecordDAO();
	
	AeolusData getAeolusData();
	void setAeolusData(AeolusData aeolusData);

}
