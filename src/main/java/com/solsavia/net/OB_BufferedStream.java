/*
 * Frames traffic on one socket as length-prefixed tokens: an int length, then that many bytes. On
 * reading, a length of -1 marks an absent token, and sendBuffer writes -1 to end a request. Writes
 * are buffered and reach the socket only on flush or sendBuffer. After setPrivateEncryptionMap,
 * every token body is translated byte by byte through a 256-entry table on write and through its
 * inverse on read, so both sides need matching tables. The _bufferArray scratch buffer is shared
 * by readToken and the list writer, and it grows but never shrinks.
 */
package com.solsavia.net;

import com.solsavia.util.OB_Vector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class OB_BufferedStream {

    /**
     * Largest slice read or written in one step for long tokens.
     */
    private final static int CHUNCK_SIZE=128000;

    private Socket _socket;
    private DataInputStream _inputStream;
    private DataOutputStream _outputStream;
    /**
     * Both maps stay null until setPrivateEncryptionMap runs; a non-null encryption map switches
     * every token read and write to translated mode.
     */
    private int[] _privateEncryptionMap=null;
    private int[] _privateDecryptionMap=null;
    private int _size;
    // buffer used by writeToken and readToken
    private byte[] _bufferArray;

    public OB_BufferedStream(int portNumber, String hostName, int inputBufferedSize, int outputBufferedSize) throws IOException {
        _socket= new Socket(hostName,portNumber);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(_socket.getInputStream(),inputBufferedSize);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(_socket.getOutputStream(),outputBufferedSize);
        _inputStream= new DataInputStream(bufferedInputStream);
        _outputStream= new DataOutputStream(bufferedOutputStream);
        _bufferArray= new byte[4096];
    }

    /**
     * The null check means a second call skips the streams but still closes the socket.
     */
    public void close() throws IOException {
        if (_inputStream!=null) {
            _inputStream.close();
            _outputStream.close();
            _inputStream=null;
            _outputStream=null;
        }
        _socket.close();
    }


    /**
     * Byte 0 always maps to 0, and map[i] becomes the code for byte i+1, so a 255-byte map fills
     * the table; signed bytes are widened, e.g. -1 becomes 255.
     */
    public void setPrivateEncryptionMap(byte[] map) {
        _privateEncryptionMap= new int[256];
        _privateDecryptionMap= new int[256];

        _privateEncryptionMap[0]= 0;
        int bufferSize = map.length;

        for(int i=0;i<bufferSize;i++) {
            _privateEncryptionMap[i+1]= (map[i]<0) ? 256+map[i]: map[i];
        }

        computeMap();
    }

    /**
     * Inverts the encryption table so decode undoes encode; this round-trips only when the table
     * is a permutation of 0..255.
     */
    private void computeMap() {
        for(int i=0;i<256;i++) {
            _privateDecryptionMap[_privateEncryptionMap[i] ]=i;
        }
    }


    private void decode( byte[] buf) {
        _size= buf.length;
        for (int i=0;i<_size;i++) {
          buf[i]= (byte)_privateDecryptionMap[ (buf[i]<0) ? 256+buf[i]: buf[i ] ];
        }
    }

    /**
     * Returns a translated copy and leaves the caller's array unchanged.
     */
    private byte[] encode ( byte[] buf)
    {
        _size= buf.length;
        byte[] newBuffer = new byte[_size];
        for (int i=0;i<_size;i++) {
          newBuffer[i]= (byte)_privateEncryptionMap[ (buf[i]<0) ? 256+buf[i]: buf[i ]];
        }
        return newBuffer;
    }



    /**
     * Reuses the shared buffer when it is large enough and decodes with ISO-8859-1, so each byte
     * becomes one char. For example, length 3 followed by abc returns "abc", and a length of -1
     * returns null.
     */
    public String readToken() throws IOException {
        String result=null;
        int sizeToken= _inputStream.readInt();
        if (sizeToken!=-1) {
            _bufferArray= readTokenData(_bufferArray,sizeToken);
            if (_privateEncryptionMap!=null) decode(_bufferArray);
            result= new String(_bufferArray,0,sizeToken,"ISO8859_1");
        }
        return result;
    }

    /**
     * Starts from an empty array, so readTokenData allocates a new array that the caller can keep.
     * Any negative length returns null, and length 0 gives an empty array.
     */
    public byte[] readTokenBytes() throws IOException {
        byte[] result=null;
        int sizeToken= _inputStream.readInt();
        if (sizeToken>-1) {
            byte[] bufferArray= readTokenData(new byte[0],sizeToken);
            if (_privateEncryptionMap!=null) decode(bufferArray);
	    result= bufferArray;
        }
        return result;
    }

    public byte readByte() throws IOException {
        return _inputStream.readByte();
    }

    // reads size bytes into buffer, growing it as the data arrives
    private byte[] readTokenData(byte[] buffer, int size) throws IOException {
        if (size<0) throw new IOException("Invalid token size: "+size);
        // The buffer already fits, so it is filled from the start and returned as is, possibly
        // longer than size.
        if (buffer.length>=size) {
            _inputStream.readFully(buffer,0,size);
            return buffer;
        }
        // Otherwise bytes arrive in slices, and the array grows only when the next slice does not
        // fit, at least doubling but never past size. For example, size 300000 reads 128000,
        // 128000 and 44000 into arrays of 128000, 256000 and 300000.
        byte[] result= buffer;
        int read= 0;
        while (read<size) {
            int chunk= Math.min(size-read,CHUNCK_SIZE);
            if (result.length<read+chunk) {
                byte[] grown= new byte[Math.min(size,Math.max(read+chunk,2*result.length))];
                System.arraycopy(result,0,grown,0,read);
                result= grown;
            }
            _inputStream.readFully(result,read,chunk);
            read+= chunk;
        }
        return result;
    }


    /**
     * ISO-8859-1 turns chars above 255 into '?'.
     */
    public void writeToken(String string) throws IOException {
        writeToken (string.getBytes("ISO8859_1"));
    }

    public void writeToken(byte[] bytes) throws IOException {
        int sizeToken= bytes.length;
        _outputStream.writeInt(sizeToken);
        if (_privateEncryptionMap!=null)
            _outputStream.write(encode(bytes));
        else
            _outputStream.write(bytes);
    }

    /**
     * Concatenates elements 1 to size-1 into one token and skips element 0; null elements are sent
     * as "?".
     */
    public void writeToken(OB_Vector list) throws IOException {
        // the first element is the id number it is always String
        int size=list.size();
        int sizeToSend=0;
        int bufferArraySize=_bufferArray.length;
        int byteArraySize=0;
        Object part=null;
        byte[] byteArray=null;

        for(int i=1;i<size;i++) {
          part=list.elementAt(i);
          if (part==null) part="?";
          if (part instanceof java.lang.String) byteArray= ((String)part).getBytes("ISO8859_1");
          else byteArray= (byte[])part;
          byteArraySize= byteArray.length;
          sizeToSend+= byteArraySize;
          // Doubles the capacity, or uses twice the running total if doubling is still short. For
          // example, a 4096-byte buffer reaching 10000 bytes becomes 20000.
          if (bufferArraySize<sizeToSend) {
            byte[] oldBufferArray=_bufferArray;
            int newCapacity=2*bufferArraySize;
            if (sizeToSend>newCapacity) newCapacity=2*sizeToSend;
            _bufferArray= new byte[newCapacity];
            System.arraycopy(oldBufferArray,0,_bufferArray,0,bufferArraySize);
            bufferArraySize= newCapacity;
          }
          System.arraycopy(byteArray,0,_bufferArray,sizeToSend-byteArraySize,byteArraySize);
        }
        _outputStream.writeInt(sizeToSend);
        if (_privateEncryptionMap!=null)
           _outputStream.write(encode(_bufferArray),0,sizeToSend);
        else
           _outputStream.write(_bufferArray,0,sizeToSend);
    }

    /**
     * Writes one length prefix, then the body in slices, flushing after each full slice. For
     * example, 300000 bytes go out as 128000, 128000 and 44000, and the last slice stays buffered
     * until flush or sendBuffer.
     */
    public void writeToken(byte[] bufferArray,int p_lengthToWrite) throws IOException 
    {
      boolean keepGoing  = true;
      int offset  = 0;
      int len     = p_lengthToWrite;
      _outputStream.writeInt(p_lengthToWrite);
      if (p_lengthToWrite > CHUNCK_SIZE) len = CHUNCK_SIZE;
      while (keepGoing)
      {
        if (_privateEncryptionMap!=null)
          _outputStream.write(encode(bufferArray),offset,len);
        else
          _outputStream.write(bufferArray,offset,len);

        if (p_lengthToWrite > CHUNCK_SIZE)
        {
          flush();
          offset += (CHUNCK_SIZE);
	  p_lengthToWrite -= (CHUNCK_SIZE);
	  if (p_lengthToWrite < CHUNCK_SIZE)
	  {
            len = p_lengthToWrite;
	  }
	  else
	  {
            len = CHUNCK_SIZE;
	  }
	}
        else
        {
	  keepGoing = false;
	}
      }
    }

    public void writeByte(byte value) throws IOException {
        _outputStream.writeByte(value);
    }

    public void writeBytes(byte[] bytes) throws IOException {
        _outputStream.write(bytes,0,bytes.length);
    }

    public void flush() throws IOException {
        _outputStream.flush();
    }


    /**
     * Everything written since the last flush reaches the server together with the end marker.
     */
    public void sendBuffer() throws IOException {
        // -1 indicates the end of the buffer
        _outputStream.writeInt(-1);
        flush();
    }
}
