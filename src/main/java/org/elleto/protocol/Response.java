/*
 * Read access to a fetched HTTP response: its URL, status code, a single header or all headers as
 * Metadata, and the raw body bytes.
 */
package org.elleto.protocol;

import java.net.URL;

import org.elleto.protocol.metadata.HttpHeaders;
import org.elleto.protocol.metadata.Metadata;

public interface Response extends HttpHeaders{

    public URL getUrl();
    
    public int getCode();
    
    public String getHeader(String name );
    
    public Metadata getHeaders();
    
    public byte[] getContent();
    
}
