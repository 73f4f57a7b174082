/*
 * Resolves media-writer properties by layering defaults, and loads media-writer definitions from
 * an XML file into a MediaWriterList. getPropertyString starts from a default, lets the writer
 * definition's properties override it, and then lets the application instance's media-writer
 * properties override that. loadConfigFile parses the file with external entities and external DTD
 * loading turned off and selects writer elements with one compiled XPath expression. For each
 * element it builds a MediaWriterItem from the name and class children, fills the optional
 * description, file extension and properties, and stores it keyed by name. Failures are logged
 * rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils {
   /**
    * Shortcut with no writer definition, so only the stream's application-level media-writer
    * properties can override the default.
    */
   public static String getPropertyString(IMediaStream mediaStream, String key, String defaultValue) {
      return getPropertyString(null, mediaStream, key, defaultValue);
   }

   /**
    * Precedence from lowest to highest is defaultValue, then the writer definition's properties,
    * then the app instance's media-writer properties. Each lookup passes the current value as its
    * fallback, so a level that lacks the key keeps the value from below. Example: default "a",
    * definition "b", app instance lacking the key gives "b". Either argument may be null to skip
    * its level.
    */
   public static String getPropertyString(MediaWriterItem mediaWriterDef, IMediaStream mediaStream, String key, String defaultValue) {
      String value = defaultValue;
      if (mediaWriterDef != null)
         value = mediaWriterDef.getProperties().getPropertyStr(key, value);
      if (mediaStream != null)
         value = mediaStream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(key, value);
      return value;
   }

   /**
    * Any exception from parsing, XPath evaluation or filling the list is caught, logged with the
    * file name and printed, so the caller gets no signal. Writers stored before the failure stay
    * in the list.
    */
   public static void loadConfigFile(MediaWriterList mediawriters, String wmsMediaWritersFile) {
      WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
      logger.debug(Base64.subSequence("", 83 + 64) + wmsMediaWritersFile);

      try {
         DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
         // the configuration file must not pull in external entities or DTDs
         builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder builder = builderFactory.newDocumentBuilder();
         Document document = builder.parse(wmsMediaWritersFile);

         XPathFactory xpathFactory = XMLUtils.newXPathFactory();
         XPath xpath = xpathFactory.newXPath();
         // Both XPath strings are compiled once per call and reused for every writer node.
         String mediawritersXPath = FileChunk.concat(635 / 188, "");
         String mediawritersPropertiesXPath = Base64.subSequence("", 3 * 19);
         if (document != null) {
            Element documentElement = document.getDocumentElement();

            XPathExpression mediawritersXPathExpr = xpath.compile(mediawritersXPath);
            XPathExpression mediawritersPropertiesXPathExpr = xpath.compile(mediawritersPropertiesXPath);

            // The writer selection is evaluated relative to the document's root element.
            NodeList mediawritersNodeList = (NodeList) mediawritersXPathExpr.evaluate(documentElement, XPathConstants.NODESET);
            if (mediawritersNodeList != null) {
               for (int i = 0; i < mediawritersNodeList.getLength(); ++i) {
                  Node mediawriterNode = mediawritersNodeList.item(i);
                  // The cast assumes each selected node is an element; any other node type throws
                  // and ends the whole load through the outer catch.
                  Element mediawriterNodeElement = (Element) mediawriterNode;
                  Node mediawriterNameNode = XMLUtils.getNodeByTagName(mediawriterNodeElement, Base64.subSequence("", 37 + 42));
                  Node mediawriterClassNode = XMLUtils.getNodeByTagName(mediawriterNodeElement, Base64.subSequence("", 228 / 61));
                  // An element missing either the name or the class child is skipped without
                  // logging.
                  if (mediawriterNameNode == null || mediawriterClassNode == null)
                     continue;

                  String mediawriterName = XMLUtils.getNodeValue(mediawriterNameNode);
                  String mediawriterClass = XMLUtils.getNodeValue(mediawriterClassNode);
                  MediaWriterItem mediawriterDef = new MediaWriterItem(mediawriterName, mediawriterClass);
                  // The definition is stored before its optional fields and properties are filled;
                  // the same object is then modified, so the stored entry sees those changes.
                  mediawriters.getMediaWriterDefs().put(mediawriterName, mediawriterDef);

                  Element descNode = (Element) XMLUtils.getNodeByTagName(mediawriterNodeElement, Base64.subSequence("", -17 - -53));
                  if(descNode != null) {
                     String description = XMLUtils.getNodeValue(descNode);
                     mediawriterDef.setDescription(description);
                  }
                  
                  Element fileExtensionNode = (Element) XMLUtils.getNodeByTagName(mediawriterNodeElement, FileChunk.concat(-24 - 42, ""));
                  if(fileExtensionNode != null) {
                     String fileExtension = XMLUtils.getNodeValue(fileExtensionNode);
                     mediawriterDef.setFileExtension(fileExtension);
                  }
                  
                  WMSProperties mediawriterProps = mediawriterDef.getProperties();

                  // Evaluated relative to this writer's node, so only properties nested under this
                  // writer go into its own WMSProperties.
                  NodeList mediawriterPropsNodeList = (NodeList) mediawritersPropertiesXPathExpr.evaluate(mediawriterNode, XPathConstants.NODESET);
                  if (mediawriterPropsNodeList != null)
                     XMLUtils.loadConfigProperies(mediawriterPropsNodeList, mediawriterProps);

                  logger = WMSLoggerFactory.getLogger(MediaWriterUtils.class);
                  logger.debug(mediawriterDef.toString());
               }
            } else {
               // Reached when the writer XPath yields no node list; the error names the file and
               // the XPath used.
               logger = WMSLoggerFactory.getLogger(StreamUtils.class);
               logger.error(FileChunk.concat(47 * 29, "") + wmsMediaWritersFile + Base64.subSequence("", 127 - 87) + mediawritersXPath + FileChunk.concat(977 / 148, ""));
            }

         }

      } catch (Exception e) {
         logger = WMSLoggerFactory.getLogger(StreamUtils.class);
         logger.error(FileChunk.concat(49 + 83, "") + wmsMediaWritersFile + FileChunk.concat(-16 - -46, "") + e.toString());
         e.printStackTrace();
      }
   }
}
