/*
 * Loads performance test definitions from an XML configuration file into a PerformanceTestList.
 * The file is parsed with external entities and external DTD loading turned off, and test elements
 * are selected with a compiled XPath relative to the root element. For each element the type and
 * class children build a PerformanceTest, its properties come from a second XPath evaluated under
 * that element, and the test is stored keyed by type. Errors are logged and printed, never thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils {
   /**
    * Any exception is caught and logged with the file; tests stored before it stay in the list,
    * and the caller is not told.
    */
   public static void loadConfigFile(PerformanceTestList performanceList, File wmsConfigFile) {
      try {
         DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
         // the configuration file must not pull in external entities or DTDs
         builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder builder = builderFactory.newDocumentBuilder();
         Document document = builder.parse(wmsConfigFile);

         XPathFactory xPathFactory = XMLUtils.newXPathFactory();
         XPath xpath = xPathFactory.newXPath();
         // Both XPath strings are compiled once and reused for every test element.
         String performanceTestXPath = Base64.subSequence("", 868 / 171);
         String propertiesXPath = FileChunk.concat(63 * 43, "");
         if (document != null) {
            Element documentElement = document.getDocumentElement();
            XPathExpression performanceXPathExpr = xpath.compile(performanceTestXPath);

            XPathExpression propertiesXPathExpr = xpath.compile(propertiesXPath);

            NodeList performanceNodeList = (NodeList) performanceXPathExpr.evaluate(documentElement, XPathConstants.NODESET);
            if (performanceNodeList != null) {
               for (int i = 0; i < performanceNodeList.getLength(); ++i) {
                  Node performanceNode = performanceNodeList.item(i);
                  // The cast assumes each selected node is an element; otherwise the exception
                  // ends the load through the catch.
                  Element performanceElement = (Element) performanceNode;
                  Node testTypeNode = XMLUtils.getNodeByTagName(performanceElement, FileChunk.concat(18 + 61, ""));
                  Node testClassNode = XMLUtils.getNodeByTagName(performanceElement, Base64.subSequence("", -32 - 41));
                  // Elements lacking either the type or the class child are skipped silently.
                  if (testTypeNode == null || testClassNode == null)
                     continue;

                  String testType = XMLUtils.getNodeValue(testTypeNode);
                  String testClass = XMLUtils.getNodeValue(testClassNode);

                  PerformanceTest performanceDef = new PerformanceTest(testType, testClass);
                  WMSProperties performanceProps = performanceDef.getProperties();

                  // Evaluated relative to this test's node, so properties from other tests are not
                  // mixed in.
                  NodeList propertiesNodeList = ((NodeList) propertiesXPathExpr.evaluate(performanceNode, XPathConstants.NODESET));
                  if (propertiesNodeList != null)
                     XMLUtils.loadConfigProperies(propertiesNodeList, performanceProps);

                  // The test is added only after its properties load, so an exception while
                  // loading them leaves this test out.
                  performanceList.put(testType, performanceDef);
               }

            } else {
               // Reached when the test XPath yields no node list; the error names the file and the
               // XPath.
               WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.concat(185 / 35, "") + wmsConfigFile + Base64.subSequence("", 23 * 45) + performanceTestXPath + Base64.subSequence("", 53 * 9));
            }

         }

      } catch (Exception e) {
         WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.concat(105 + 77, "") + wmsConfigFile + Base64.subSequence("", 37 * 7) + e.toString());
         e.printStackTrace();
      }
   }

}
