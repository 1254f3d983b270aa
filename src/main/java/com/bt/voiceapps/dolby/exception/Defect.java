/*
 * Unchecked exception built from either a message or a wrapped exception.
 */
package com.bt.voiceapps.dolby.exception;

public class Defect extends RuntimeException {

	public Defect(String msg){
		super(msg);
	}
	
    public Defect(Exception e) {
        super(e);
    }
}
