/*
 * Runs a PUT request by reusing the whole POST operation (body, form parameters, uploads and
 * signing) and changing only the method name, the module name and the Lua constructor.
 */
package com.jallador.m2active.client.http;

import com.jallador.m2active.client.b.errors.ArgumentCountException;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

public class HttpPutOperation extends HttpPostOperation
    {
    private static class HttpPutOperationCreator implements JavaFunction
        {
        @Override
        public int call(final LuaCallFrame args,
                final int argc)
            {
            if (1 != argc)
                throw new ArgumentCountException(1, argc, "url");
            final String url = (String)args.get(0);

            // Pushes a HttpPutOperation, so getMethod on the result reports PUT.
            final HttpPutOperation newObj = new HttpPutOperation(url);
            args.push(newObj);

            return 1;
            }
        }

   //
    // Initializer
    //

    public static void register()
        {
        registerClass("HttpPutOperation", HttpPutOperation.class);
        // Inheriting the POST class gives PUT objects addFormParameter, the upload adders and the
        // body properties; only new is redefined here.
        inheritClass("HttpPostOperation");

        defineFunction("new",  new HttpPutOperationCreator());

        commitClass();
        }


    @Override
    protected String getModuleName()
        {
        return "HttpPutOperation";
        }

    /**
     * Constructs an HTTP PUT operation for the given URL.
     * @param url_
     */
    public HttpPutOperation(final String url_)
        {
        super(url_);
        }

    @Override
    public String getMethod()
        {
        // The only behaviour change from the POST parent.
        return "PUT";
        }

    }
