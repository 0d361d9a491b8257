/*
 * Contract for error processing and mapping errors to display text.
 */
package com.rallerex.cyphr.manager;

import com.rallerex.cyphr.model.GFError;

public interface ErrorMgMtComm {


    void processError(GFError gfError);

    String getUIErrorMessage(GFError gfError);

}
