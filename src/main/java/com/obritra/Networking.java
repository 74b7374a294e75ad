/*
 * Sends one HTTP POST on a background thread and reports progress and the result to
 * OriginNativeActivity.requestEvent, tagged with requestId. The URL is the first argument to
 * execute. doInBackground streams postBody in 100-byte chunks, then reads the reply byte by byte
 * into a growing buffer. Progress and error reports go through sendProgress and publishProgress to
 * onProgressUpdate on the main thread, and a successful buffer reaches onPostExecute.
 */
package com.obritra;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.util.ByteArrayBuffer;

class Networking extends AsyncTask<String, Integer, ByteArrayBuffer> {

    /**
     * These are the event types passed to requestEvent; NETWORKING_SUCCESS is sent only from
     * onPostExecute.
     */
    public static final int NETWORKING_ERROR = 0, NETWORKING_SUCCESS = 1, NETWORKING_SEND_PROGRESS = 2, NETWORKING_LOAD_PROGRESS = 3;

    public int requestId;
    public byte[] postBody;
    /**
     * Sets both Content-Length and the fixed streaming length, so postBody must hold at least this
     * many bytes.
     */
    public int postNumBytes;
    /**
     * Selects a multipart content type with a fixed boundary instead of form encoding; postBody
     * must already be encoded to match.
     */
    public boolean hasFiles;

    public Networking( int _requestId, byte[] _postBody, int _numBytes, boolean _hasFiles ) {
        requestId = _requestId;
        postBody = _postBody;
        postNumBytes = _numBytes;
        hasFiles = _hasFiles;
    }

    @Override
    protected ByteArrayBuffer doInBackground( String... params ) {
        URL url;
        HttpURLConnection connection = null;

        try {
            url = new URL( params[0] );
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput( true );
            connection.setDoInput( true );
            // Redirects are not followed automatically.
            connection.setInstanceFollowRedirects( false );
            connection.setRequestMethod( "POST" );
            if( !hasFiles ) {
                connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            } else {
                connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=0xFMhTmLbOuNdArY" );
            }
            connection.setRequestProperty( "Content-Length", Integer.toString( postNumBytes ) );
            connection.setUseCaches( false );
            // With fixed-length streaming, writing a different number of bytes than postNumBytes
            // makes the request fail.
            connection.setFixedLengthStreamingMode( postNumBytes );

            int totalBytesToSend = postNumBytes;
            int totalBytesSent = 0;
            int chunkSize = 100;
            int totalBytesLeft = totalBytesToSend;

            OutputStream out = connection.getOutputStream();
            OutputStream bout = new BufferedOutputStream( out );
            // For example, 250 bytes are written as 100, 100 and 50, with send progress reported
            // at 0, 100 and 200; totalBytesLeft ends at -50 and is not used again.
            while( totalBytesSent < totalBytesToSend ) {
                if( totalBytesSent % chunkSize == 0 ) {
                    sendProgress( NETWORKING_SEND_PROGRESS, totalBytesSent, totalBytesToSend, 0, 0 );
                }
                bout.write( postBody, totalBytesSent, Math.min( chunkSize, totalBytesLeft ) );
                totalBytesSent += Math.min( chunkSize, totalBytesLeft );
                totalBytesLeft -= chunkSize;
            }

            bout.flush();
            bout.close();

            int bytesSent = totalBytesToSend;
            // Sends a full-size report because the loop only reports before each chunk.
            sendProgress( NETWORKING_SEND_PROGRESS, bytesSent, totalBytesToSend, 0, 0 );

            InputStream in = connection.getInputStream();
            InputStream bin = new BufferedInputStream( in );
            int expectedSize = connection.getContentLength();
            // getContentLength gives -1 when the server sends no length; this is reported as a
            // total of 0 until the final report.
            if( expectedSize < 0 ) { expectedSize = 0; }
            int bytesLoaded = 0;
            int current = 0;
            // Starts at 50 bytes and grows as bytes are appended.
            ByteArrayBuffer bab = new ByteArrayBuffer( 50 );

            sendProgress( NETWORKING_LOAD_PROGRESS, bytesSent, totalBytesToSend, bytesLoaded, expectedSize );
            while( ( current = bin.read() ) != -1 ) {
                bab.append( (byte) current );
                ++bytesLoaded;
                // Load progress is reported every 100 bytes received.
                if( bytesLoaded % chunkSize == 0 ) {
                    sendProgress( NETWORKING_LOAD_PROGRESS, bytesSent, totalBytesToSend, bytesLoaded, expectedSize );
                }
            }
            // the final report uses the actual received size as the total
            sendProgress( NETWORKING_LOAD_PROGRESS, bytesSent, totalBytesToSend, bytesLoaded, bytesLoaded );
            in.close();
            connection.disconnect();

            return bab;
        } catch( MalformedURLException e ) {
            // Errors are published like progress, so they reach the main thread after the progress
            // published before them; onPostExecute then sees null and stays silent.
            sendProgress( NETWORKING_ERROR, 0, 0, 0, 0 );
            e.printStackTrace();
        } catch( UnknownHostException e ) {
            sendProgress( NETWORKING_ERROR, 0, 0, 0, 0 );
            e.printStackTrace();
        } catch( IOException e ) {
            sendProgress( NETWORKING_ERROR, 0, 0, 0, 0 );
            e.printStackTrace();
        } finally {
            // Runs on both the success and error paths, so the connection is released either way.
            if( connection != null ) { connection.disconnect(); }
        }

        // Reached only after an error has been published; null makes onPostExecute report nothing
        // more.
        return null;
    }

    @Override
    protected void onProgressUpdate( Integer... progress ) {
        if( progress != null ) {
            Log.e( "networking", "networking progress: type: " + progress[0] + " send: " + progress[1] + " of " + progress[2] + " receive: " + progress[3] + " of " + progress[4] );
            // Progress events carry no payload; the counters follow the order set by sendProgress.
            OriginNativeActivity.requestEvent( requestId, progress[0], null, progress[1], progress[2], progress[3], progress[4] );
        }
    }

    @Override
    protected void onPostExecute( ByteArrayBuffer buffer ) {
        if( buffer != null ) {
            // Success carries the buffer, zero send counts, and the buffer length as both the
            // loaded and the total count.
            OriginNativeActivity.requestEvent( requestId, NETWORKING_SUCCESS, buffer, 0, 0, buffer.length(), buffer.length() );
        }
    }

    /**
     * Packs the values in the fixed order onProgressUpdate reads them: type, sent, send total,
     * loaded, load total.
     */
    private void sendProgress( int type, int bytesSent, int totalBytesToSend, int bytesLoaded, int totalBytesToLoad ) {
        Integer[] progress = new Integer[5];
        progress[0] = type;
        progress[1] = bytesSent;
        progress[2] = totalBytesToSend;
        progress[3] = bytesLoaded;
        progress[4] = totalBytesToLoad;
        publishProgress( progress );
    }

}
