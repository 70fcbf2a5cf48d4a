/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.evvino.aeolus.tag;

public class TagException extends  Exception{

    public TagException(){
        super();
    }
    public TagException(String reason){
        super(reason);
    }

}
