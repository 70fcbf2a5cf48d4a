/*
 * Keeps ValidatorResult entries in two forms: hResults maps each name to its latest result, while
 * results lists entries in the order they were added and is the list that isEmpty and getResults
 * read.
 */
package com.evvino.aeolus.utils.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidatorResults {
	protected Map<String, ValidatorResult> hResults = new HashMap<String, ValidatorResult>();
	protected List<ValidatorResult> results = new ArrayList<ValidatorResult>();

	public ValidatorResults() {
	}

	public void add(String validatorName, Field field, boolean ispass,
			Object value) {
		ValidatorResult validatorResult = new ValidatorResult();
		validatorResult.setValidatorName(validatorName);
		validatorResult.setField(field);
		validatorResult.setPass(ispass);
		validatorResult.setValue(value);

		// Every result goes into the map, but only failures go into the list, so isEmpty after
		// these calls means that no failure was added.
		this.hResults.put(validatorName, validatorResult);

		/* 仅收集未通过的验证 */
		if (!ispass) {
			this.results.add(validatorResult);
		}
	}

	/**
	 * This form and the merge form below add to the list whatever the pass flag is.
	 */
	public void add(ValidatorResult validatorResult) {
		this.hResults.put(validatorResult.getValidatorName(), validatorResult);
		this.results.add(validatorResult);
	}

	public void add(ValidatorResults validatorResults) {
		List<ValidatorResult> list = validatorResults.getResults();

		for (ValidatorResult validatorResult : list) {
			this.hResults.put(validatorResult.getValidatorName(),
					validatorResult);
			this.results.add(validatorResult);
		}
	}

	public void clear() {
		// Only the list is emptied; the map keeps earlier entries, so getValidatorResult can still
		// return them.
		this.results.clear();
	}

	public boolean isEmpty() {
		return this.results.isEmpty();
	}

	public ValidatorResult getValidatorResult(String key) {
		return this.hResults.get(key);
	}

	public Set getPropertyNames() {
		return Collections.unmodifiableSet(this.hResults.keySet());
	}

	public List<ValidatorResult> getResults() {
		return results;
	}
}
