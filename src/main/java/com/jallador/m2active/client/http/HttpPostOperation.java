/*
 * Exposes an HTTP POST request to Lua scripts running in Kahlua. register() builds the script-side
 * class, where new(url) creates an instance and addFormParameter, addFileUpload and addMediaUpload
 * append name/value pairs to one list that is created on first use. Property writes from Lua
 * arrive through handleDoubleSet, handleStringSet and handleObjectSet, and reads arrive through
 * lookupSpecial. Names not handled here go to HttpOperation. The body is held either as a string
 * or as a LuaTable bundle, and the form list joins the signing parameters only for URL-encoded
 * bodies.
 */
package com.jallador.m2active.client.http;

import java.util.ArrayList;

import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.b.errors.ArgumentTypeException;
import com.jallador.m2active.client.file.FileEntry;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

public class HttpPostOperation extends HttpOperation implements ProgressListener
    {
    /**
     * Lua `new(url)`: exactly one argument is required and it is cast to String, so a non-string
     * argument fails with ClassCastException; returning 1 tells Kahlua that one value, the new
     * operation, was pushed.
     */
    private static class HttpPostOperationCreator implements JavaFunction
        {
        @Override
        public int call(final LuaCallFrame args,
                final int argc)
            {
            if (1 != argc)
                throw new ArgumentCountException(1, argc, "url");
            final String url = (String)args.get(0);

            final HttpPostOperation newObj = new HttpPostOperation(url);
            args.push(newObj);

            return 1;
            }
        }

    /**
     * Handles `op:addFormParameter(name, value)`, where argument 0 is the operation itself and the
     * value is turned into a string before it is stored.
     */
    private static class FormParameterAdder implements JavaFunction
        {
        @Override
        public int call(final LuaCallFrame args,
                final int argc)
            {
            if (3 != argc)
                throw new ArgumentCountException(3, argc, "self, name, value");

            final HttpPostOperation obj = (HttpPostOperation)args.get(0);
            final String name = (String)args.get(1);
            final Object value = args.get(2);

            String valueString = null;
            if (value instanceof java.lang.String)
                {
                valueString = (String)value;
                }
            else if (value instanceof Double)
                {
                // Lua numbers reach Java as Double, so they are formatted with Kahlua's own Lua
                // number-to-string conversion.
                valueString = BaseLib.rawTostring(value);
                }
            else if (value instanceof Boolean)
                {
                valueString = value.toString();
                }
            else
                {
                // nil, tables and every other type are rejected, and the error points at argument
                // index 2.
                throw new ArgumentTypeException(2, "Value should be string, number or boolean.");
                }

            if (valueString != null)
                obj.addParameter(name, valueString);

            return 0;
            }
        }

    /**
     * The third argument must be a FileEntry; it goes into the same list as the form parameters,
     * so all pairs keep the order of the add calls.
     */
    private static class FileUploadAdder implements JavaFunction
        {
        @Override
        public int call(final LuaCallFrame args,
                final int argc)
            {
            if (3 != argc)
                throw new ArgumentCountException(3, argc, "self, name, file");

            final HttpPostOperation obj = (HttpPostOperation)args.get(0);
            final String name = (String)args.get(1);
            final FileEntry file = (FileEntry)args.get(2);

            obj.addFileUpload(name, file);

            return 0;
            }
        }

    /**
     * Same as the file adder, but the third argument must be an ImageSource.
     */
    private static class MediaUploadAdder implements JavaFunction
        {
        @Override
        public int call(final LuaCallFrame args,
                final int argc)
            {
            if (3 != argc)
                throw new ArgumentCountException(3, argc, "self, name, media");

            final HttpPostOperation obj = (HttpPostOperation)args.get(0);
            final String name = (String)args.get(1);
            final ImageSource media = (ImageSource)args.get(2);

            obj.addMediaUpload(name, media);

            return 0;
            }
        }

    @Override
    protected String getModuleName()
        {
        return "HttpPostOperation";
        }

    /**
     * Must run before scripts use the class: register, inherit the HttpOperation members, define
     * functions and names, then commit; the three names are the properties handled by the set and
     * lookup overrides below.
     */
    public static void register()
        {
        registerClass("HttpPostOperation", HttpPostOperation.class);
        inheritClass("HttpOperation");

        defineFunction("addFormParameter",  new FormParameterAdder());
        defineFunction("addFileUpload",     new FileUploadAdder());
        defineFunction("addMediaUpload",    new MediaUploadAdder());
        defineFunction("new",               new HttpPostOperationCreator());

        registerName("bodyType");
        registerName("body");
        registerName("postBodyContentType");

        commitClass();
        }

    //
    // Members
    //

    private int bodyType;
    /**
     * Shown to Lua under the property name postBodyContentType.
     */
    private String bodyContentType;
    private String body;
    /**
     * A Lua table assigned to body; it holds the body when no string body is set.
     */
    private LuaTable bodyBundle;
    /**
     * Stays null until the first add call, so getFormParameters returns null for an operation with
     * no parameters.
     */
    private ArrayList formParameters;

    /**
     * Constructs an HTTP POST operation for the given URL.
     */
    public HttpPostOperation(final String url_)
        {
        bodyType = 0;
        body = null;
        bodyContentType = null;
        bodyBundle = null;
        formParameters = null;

        // Stored in the url field inherited from HttpOperation.
        url = url_;
        }

    @Override
    public String getMethod()
        {
        return "POST";
        }

    public void setBodyType(final int bodyType_)
        {
        bodyType = bodyType_;
        }

    public void setBody(final String body_)
        {
        body = body_;

        }

    public String getBody()
        {
        return body;
        }

    public LuaTable getBodyBundle()
        {
        return bodyBundle;
        }

    /**
     * @return the bodyType
     */
    public int getBodyType()
        {
        return bodyType;
        }

    /**
     * @return the bodyContentType
     */
    public String getBodyContentType()
        {
        return bodyContentType;
        }

    /**
     * @param bodyContentType_ the bodyContentType to set
     */
    public void setBodyContentType(final String bodyContentType_)
        {
        bodyContentType = bodyContentType_;
        }

    public void addParameter(final String name, final String value)
        {
        // The list is created lazily here and in the two upload adders, so any of the three can be
        // called first.
        if (null == formParameters)
            formParameters = new ArrayList();
        formParameters.add(new NameValuePair(name, value));
        }

    public void addFileUpload(final String name, final FileEntry fileRef)
        {
        if (null == formParameters)
            formParameters = new ArrayList();
        formParameters.add(new NameValuePair(name, fileRef));
        }

    public void addMediaUpload(final String name, final ImageSource mediaRef)
        {
        if (null == formParameters)
            formParameters = new ArrayList();
        formParameters.add(new NameValuePair(name, mediaRef));
        }

    public ArrayList getFormParameters()
        {
        return formParameters;
        }

    // Form parameters are only signed when the body type is 3.
    @Override
    protected void addSigningParameters(final ArrayList parameterList)
        {
        // Every pair in the list, file and media entries included, is appended when this condition
        // holds.
        if ((BODY_WWW_FORM_URLENCODED == bodyType)
                && (null != formParameters))
            parameterList.addAll(formParameters);
        }

    @Override
    protected boolean handleDoubleSet(final String name, final double d)
        {
        boolean result = false;

        if ("bodyType" == name)
            {
            // Lua numbers arrive as double, and the cast truncates toward zero, so 2.9 becomes 2.
            bodyType = (int)d;
            result = true;
            }
        else
            {
            result = super.handleDoubleSet(name, d);
            }

        return result;
        }

    @Override
    protected boolean handleObjectSet(final String name, final Object o)
        {
        boolean result = false;

        // Only a table assigned to body is caught here; a string body set earlier is not cleared,
        // so lookupSpecial still returns that string first.
        if (("body" == name) && (o instanceof LuaTable))
            {
            bodyBundle = (LuaTable)o;
            result = true;
            }
        else
            result = super.handleObjectSet(name, o);

        return result;
        }

    @Override
    protected boolean handleStringSet(final String name, final String s)
        {
        boolean result = false;

        if ("body" == name)
            {
            // Clearing the bundle leaves the string as the only body.
            bodyBundle = null;
            body = s;
            result = true;
            }
        else if ("postBodyContentType" == name)
            {
            bodyContentType = s;
            result = true;
            }
        else
            {
            result = super.handleStringSet(name, s);
            }

        return result;
        }

    @Override
    protected Object lookupSpecial(final String name)
        {
        Object result = null;

        if ("bodyType" == name)
            {
            // Boxed as Double so the script reads an ordinary Lua number.
            result = new Double(bodyType);
            }
        else if ("body" == name)
            {
            // Order of precedence: the string body, then the table bundle, then whatever the
            // superclass returns for body.
            if (null != body)
                result = body;
            else if (null != bodyBundle)
                result = bodyBundle;
            else
                result = super.lookupSpecial(name);
            }
        else if ("postBodyContentType" == name)
            result = bodyContentType;
        else
            result = super.lookupSpecial(name);

        return result;
        }

    }
