/*
 * Holds one entry made of an ID string, a stated length and a byte array. ID is decoded with the
 * platform default charset. The stored array is a clone of data, so its length is data.length,
 * while mLength is kept exactly as passed. getData hands out a further clone each time.
 */
package com.siemens.emf;

public class RLDEntry {


    //-------------------------------------------------------------------------------------------------------------------
    // Variables
        
    public String mID;
    public int mLength;
    public byte[] mData;
    
    
    //-------------------------------------------------------------------------------------------------------------------
    // Construction
    
    public RLDEntry (byte[] ID, int length, byte[] data){
        
    	mID = new String(ID);

        mLength = length;
        
        // A negative length throws NegativeArraySizeException here, even though this array is
        // replaced by the clone on the next line.
        mData = new byte[mLength];

        mData = data.clone();
        
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    // Access Methods
    
    public String getID(){
        return mID;
    }
    
    public byte[] getData(){
        return mData.clone();
    }
    
    public int getLength(){
        return mLength;
    }
        
}
