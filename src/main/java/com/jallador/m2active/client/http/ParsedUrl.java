package com.jallador.m2active.client.http;

public class ParsedUrl
    {
    public String scheme;
    public String host;
    public String path;
    public String query;
    public String fragment;
    public int port;

    public ParsedUrl(final String urlString)
        {
        port = -1;

        if ((null != urlString) && (0 != urlString.length()))
            {
            final int stringLength = urlString.length();

            // Check for illegal characters that would make this invalid for a URL
            if ((-1 != urlString.indexOf(' '))
                    || (-1 != urlString.indexOf('\r'))
                    || (-1 != urlString.indexOf('\n'))
                    || (-1 != urlString.indexOf('\u0007')))
                throw new IllegalArgumentException("Illegal character in URL");

            // Extract the scheme.
            final int schemeIndex = urlString.indexOf(':');
            if (-1 == schemeIndex)
                throw new IllegalArgumentException("Missing http-scheme");
            // handle mailto: and non-authority schemes too.
            String workingUrl;
            if ((schemeIndex < (stringLength - 2))
                    && ('/' == urlString.charAt(schemeIndex + 1))
                    && ('/' == urlString.charAt(schemeIndex + 2)))
                {
                scheme = urlString.substring(0, schemeIndex + 3).toLowerCase();
                workingUrl = urlString.substring(schemeIndex + 3);
                }
            else
                {
                scheme = urlString.substring(0, schemeIndex + 1).toLowerCase();
                workingUrl = urlString.substring(schemeIndex + 1);
                }

            // split off the fragment ID
            final int fragInd = workingUrl.lastIndexOf('#');
            if (-1 != fragInd)
                {
                if (fragInd < (stringLength - 2))
                    fragment = workingUrl.substring(fragInd + 1);
                workingUrl = workingUrl.substring(0, fragInd);
                }
            // split off the query
            final int queryInd = workingUrl.lastIndexOf('?');
            if (-1 != queryInd)
                {
                if (queryInd < (stringLength - 2))
                    query = workingUrl.substring(queryInd + 1);
                workingUrl = workingUrl.substring(0, queryInd);
                }
            final int hierEnd = workingUrl.length();

            // find the end of the authority part of the URL
            // support IPV6-address in URL
            int authorityEnd = -1;
            final int bracketEnd = workingUrl.indexOf(']');
            if (0 < bracketEnd)
                {
                authorityEnd = workingUrl.indexOf(':', bracketEnd);
                if (-1 >= authorityEnd)
                    authorityEnd = bracketEnd + 1;
                }
            else
                {
                final int slashInd = workingUrl.indexOf('/');
                authorityEnd = workingUrl.indexOf(':');
                if ((-1 >= authorityEnd) || ((-1 < slashInd) && (slashInd < authorityEnd)))
                    {
                    authorityEnd = slashInd;
                    if (0 >= authorityEnd)
                        authorityEnd = hierEnd;
                    }
                }
            host = workingUrl.substring(0, authorityEnd);
            workingUrl = workingUrl.substring(authorityEnd);

            // see if an explicit port was specified
            if ((0 < workingUrl.length()) && (':' == workingUrl.charAt(0)))
                {
                final int pathStart = workingUrl.indexOf('/');
                if (1 < pathStart)
                    {
                    port = Integer.parseInt(workingUrl.substring(1, pathStart));
                    workingUrl = workingUrl.substring(pathStart);
                    }
                else
                    {
                    port = Integer.parseInt(workingUrl.substring(1));
                    workingUrl = "";
                    }
                }

            path = workingUrl;
            }
        }
    }
