/*
 * Downloads one feed over HTTP in the background step, parses it as XML into a DOM with external
 * entities and DTD loading turned off, and maps its first item to a Devotional. The value returned
 * by doInBackground is what onPostExecute receives, and onPostExecute picks the listener callback
 * from it. The type, URL and listener are fixed at construction and read by both steps.
 */
package com.garsabex.macarthurstudybible.net;

import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.models.Devotional;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a feed and builds a Devotional from its first "item" only. The result is null on a non-200
 * response, an item-less feed, or an IO or parse error, and the listener then gets
 * onLoadUnsuccessful with the URL. A missing or empty title or description reads as empty text.
 */
public class GetDevotionalFeedTask extends GTYAsyncTask<Void, Void, Devotional>
{
    private int mDevotionalType;
    private String mURL;
    /**
     * This may be null, in which case the result of the load is dropped without any callback.
     */
    private OnFeedLoadListener mCompletionListener;

    public GetDevotionalFeedTask(int type, String url, OnFeedLoadListener completionListener)
    {
        this.mDevotionalType = type;
        this.mURL = url;
        this.mCompletionListener = completionListener;
    }

    @Override
    protected Devotional doInBackground(Void... debug)
    {
        InputStream inputStream = null;
        Devotional devotional = null;

        try
        {
            URL url = new URL(this.mURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A read that stalls for more than five seconds raises SocketTimeoutException, which
            // is an IOException, so the task ends with null.
            connection.setReadTimeout(5000 /* milliseconds */);

            // Any other status code skips parsing entirely and leaves the result null.
            if (connection.getResponseCode() == 200)
            {
                inputStream = connection.getInputStream();
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Each feature is tried on its own, so one unsupported name does not stop the
                // others from being set; all of them are set before newDocumentBuilder so that the
                // builder takes these settings.
                setFeatureIfSupported(documentBuilderFactory, "http://xml.org/sax/features/external-general-entities", false);
                setFeatureIfSupported(documentBuilderFactory, "http://xml.org/sax/features/external-parameter-entities", false);
                setFeatureIfSupported(documentBuilderFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                // Any external reference that still gets resolved reads as empty input instead of
                // being fetched.
                documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                Document document = documentBuilder.parse(inputStream);
                Element rootElement = document.getDocumentElement();
                // getElementsByTagName searches all descendants, so an item is found under channel
                // or at any depth, in document order.
                NodeList nodeList = rootElement.getElementsByTagName("item");

                if (nodeList != null && nodeList.getLength() > 0)
                {
                    if (nodeList.getLength() > 0)
                    {
                        //Parse xml
                        Element entry = (Element)nodeList.item(0);
                        Element titleElement = (Element)entry.getElementsByTagName("title").item(0);
                        Element descElement = (Element) entry.getElementsByTagName("description").item(0);
                        // Only the first child node's text is kept, so a title split across
                        // several text or CDATA nodes keeps only its first part, and trim removes
                        // the surrounding whitespace.
                        String title = (titleElement == null || titleElement.getFirstChild() == null) ? "" : titleElement.getFirstChild().getNodeValue().trim();
                        String description = (descElement == null || descElement.getFirstChild() == null) ? "" : descElement.getFirstChild().getNodeValue().trim();

                        // The devotional records the feed URL that was fetched, not any link taken
                        // from the item.
                        devotional = new Devotional(mDevotionalType, title, mURL);
                        devotional.setDescription(description);

                        return devotional;
                    }
                }
            }

        }
        catch (IOException  | ParserConfigurationException | SAXException e)
        {
            e.printStackTrace();
        }

        return devotional;
    }

    @Override
    protected void onPostExecute(Devotional devotional)
    {
        if (mCompletionListener != null)
        {
            if (devotional != null)
            {
                mCompletionListener.onLoadSuccessful(devotional);
            }
            else
            {
                mCompletionListener.onLoadUnsuccessful(mURL);
            }
        }
    }

    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value)
    {
        try
        {
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException e)
        {
            // Not every parser supports these features; parsing goes on with its defaults
        }
    }

    @Override
    public String className()
    {
        return "GetDevotionalFeedTask";
    }
}
