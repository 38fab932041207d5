// Stand-in for the maker's core library (com.elsarix.core): a context that sends events to the
// ActionScript side.
package com.elsarix.core.utils;

public interface IExtensionContext
{
    void dispatchEvent( String code, String message );
}
