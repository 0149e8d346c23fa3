/*
 * Sends a byte payload to ipAddress on ServerThread.PORT over a new TCP connection on a background
 * thread. The static run helpers turn an int into its decimal text, or a string into bytes in the
 * platform default charset, and start the thread; value 42 sends the two bytes of "42".
 */
package com.prinotra.darwinmini;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ClientThread extends Thread
{
 private byte[] byteBuffer = new byte[1024];
 private String ipAddress;
 private ByteArrayOutputStream outputstream;
 private OutputStream outsocket;
 
 public ClientThread(String ipAddress, ByteArrayOutputStream outputstream) {
	 this.ipAddress = ipAddress;
	 this.outputstream = outputstream;
	 try {
		// Closing a ByteArrayOutputStream has no effect, so toByteArray in run still returns the
		// written bytes.
		outputstream.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
 }

 public void run()
 {
   int amount = 0;
   
   try
   {
	   Socket temp_Socket = new Socket();
	   SocketAddress inet = new InetSocketAddress(ipAddress, ServerThread.PORT);
	   // Throws if not connected within 1000 ms; the exception is printed and the thread ends.
	   temp_Socket.connect(inet, 1000);
	   
    if( temp_Socket==null ) return;
    if( temp_Socket.isConnected() )
    {
     outsocket = temp_Socket.getOutputStream();
     
     ByteArrayInputStream inputstream = new ByteArrayInputStream(outputstream.toByteArray());
     // Copies up to 1024 bytes at a time until read returns -1.
     while(true) {
	     amount = inputstream.read(byteBuffer);
	     
	     if (amount == -1)
	     {
	    	 outputstream.flush();
	    	 outputstream.close();
	    	 
	    	 break;
	     }
	     
	     outsocket.write(byteBuffer, 0, amount);
     }
    }
    
    // The socket is closed right after sending, and no reply is read.
    temp_Socket.close();
   } 
   catch( IOException e )
   {
    e.printStackTrace();
   }
  }
  
  public static void run(String ipAddress, int value) throws IOException {
	  ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
	  outputstream.write(Integer.toString(value).getBytes());
	  new ClientThread(ipAddress, outputstream).start();
  }
  
  public static void run(String ipAddress, String value) throws IOException {
	  ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
	  outputstream.write(value.getBytes());
	  new ClientThread(ipAddress, outputstream).start();
  }
}
