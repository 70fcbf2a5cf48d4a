/*
 * Prints the XML built from a default DyForm, as a manual check.
 */
package com.evvino.aeolus.dyform;

public class TestDyForm {
	public static void main(String[] args) {
		DyForm dyform = new DyForm();
		String form_xml = DyFormXMLBuilder.getInstance().buildFormXml(dyform);
		
		System.out.println(form_xml);
	}

}
