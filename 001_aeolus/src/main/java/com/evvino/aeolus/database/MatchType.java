/*
 * Enumerates two match modes: exact equality or containment.
 */
package com.evvino.aeolus.database;

public enum MatchType {
	EQUALS, CONTAINS
}
