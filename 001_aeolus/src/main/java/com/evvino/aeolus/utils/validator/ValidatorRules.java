/*
 * Holds the rules parsed by Digester in document order, plus a lookup map keyed by id, or by name
 * when the id is null or empty.
 */
package com.evvino.aeolus.utils.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValidatorRules {
	private List<ValidatorRule> rules;
	private Map<String, ValidatorRule> rulesMap;

	public ValidatorRules() {
		rules = new ArrayList<ValidatorRule>();
		rulesMap = new LinkedHashMap<String, ValidatorRule>();
	}

	public void addRule(ValidatorRule rule) {
		String key = (rule.getId() != null) && !"".equals(rule.getId()) ? rule
				.getId() : rule.getName();

		// A repeated key replaces the map entry, but the list keeps both rules, and validate runs
		// from the list.
		rulesMap.put(key, rule);

		rules.add(rule);
	}

	public List<ValidatorRule> getRules() {
		return rules;
	}

	public ValidatorRule getRule(String key) {
		ValidatorRule rule = rulesMap.get(key);

		if (rule == null) {
			return null;
		} else {
			return rule;
		}
	}

	public void setRules(List<ValidatorRule> rules) {
		// Replaces only the list; rulesMap is left unchanged, so getRule can still return rules
		// that are no longer in the list.
		this.rules = rules;
	}

}
