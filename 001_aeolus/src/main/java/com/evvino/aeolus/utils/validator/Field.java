package com.evvino.aeolus.utils.validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the rules for one form property. Rules are kept both by name, to reject duplicates, and in
 * a list, to keep the order they were added.
 */
public class Field implements Cloneable, Serializable{

    /** The log used by Field */
    private Log log = LogFactory.getLog(Field.class);
    
    public Field() {
        super();
    }

    // --------------------------------------------------------------- Attributes
    /** The property of the Form that this Field applies to */
    protected String property = null;
    protected String title = null;

    /** Holds Rules keyed by their logical name. */
    private Map rules = new HashMap();
    private List<Rules> rulesList=new ArrayList<Rules>();
    public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	/** 
     * Add a new {@link Rules} to this <code>Field</code>;
     * unnamed rules get a random name.
     *
     * @see #getRules 
     */
    public void addRules(Rules rule) {                
        String name = rule.getName();
        
        // A missing or empty name gets a UUID with dashes stripped and upper-cased, which is 32
        // hex characters, so unnamed rules never collide with each other.
        if(name==null||name.isEmpty()){
        	name =  UUID.randomUUID().toString().replaceAll("-", "").toUpperCase(); 
        }

        // The first rule added under a name wins. Later ones are logged and left out of both the
        // map and the list.
        if (rules.containsKey(name)) {
            // Ignore and log attempted overrides.
            log.error("Rules '" + name + "' already exists in rules - ignoring.");

        } else {
            // Add new validation.
            rules.put(name, rule);
            rulesList.add(rule);
        }
    }
    
   /**
    * 返回已添加的 Rules，按添加顺序。
    */
    public List<Rules> getRules(){
    	// This is the internal list itself, so changes made by a caller affect this field.
    	return rulesList;
    }
    public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// Each rule shows twice, once in the map and once in the list.
		return "Field [log=" + log + ", property=" + property + ", title="
				+ title + ", rules=" + rules + ", rulesList=" + rulesList + "]";
	}

   
}
