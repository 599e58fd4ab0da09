/*
 * Wraps a ByteArrayOutputStream as a growable byte buffer: callers append chunks and read them
 * back as one array. After clear() releases the stream, reads report an empty array and zero
 * length, and append must no longer be called.
 */
package com.torvavo.obj;

import java.io.ByteArrayOutputStream;

public class ByteArrayBufferObj {
	
	ByteArrayOutputStream byteArrayOutputStream = null;
	
	public ByteArrayBufferObj(int size)
	{
		byteArrayOutputStream = new ByteArrayOutputStream(size);		
	}
	
	public void append(byte[] readByte, int offset, int len)
	{	
		byteArrayOutputStream.write(readByte, offset, len);
	}
	
	public byte[] toByteArray()
	{
		if(byteArrayOutputStream != null)
			return byteArrayOutputStream.toByteArray();		
		else
			return new byte[0];
	}
	
	public int length()
	{
		// Measures the size by copying the whole buffer, so each call costs time in proportion to
		// the bytes held.
		if(byteArrayOutputStream != null)
			return byteArrayOutputStream.toByteArray().length;		
		else
			return 0;
	}
	
	public void clear()
	{
		try 
		{	
			if(byteArrayOutputStream != null)
			{
				byteArrayOutputStream.reset();
				byteArrayOutputStream.flush();
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			}			
		} 
		catch (Exception e) {}
	}	
 }
