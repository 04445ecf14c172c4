/*
 * Holds a key and value pair for the logger to print.
 */
package com.renralia.util.log;

public class LogDto {

    private String key = null;
    
    private String value = null;

    public LogDto(String key, String value) {
        this.key = key;
        this.value = value;
    }
    
    @Override
    public String toString() {
        // A null field prints as "null", so ("a", null) gives "[a:null]".
        return "[" + this.key + ":" + this.value + "]";
    }

}
