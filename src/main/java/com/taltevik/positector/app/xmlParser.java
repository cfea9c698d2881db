/*
 * Flattens a small XML document into a name-to-text map and reads typed values from it. The
 * constructor parses once. The getters only look up the map, returning "", 0 or false for absent
 * keys, so an empty input or a failed parse leaves every lookup at its default. Only the root's
 * children become keys, or their own children when the first child is an element; anything deeper
 * is folded into text content.
 */
package com.taltevik.positector.app;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class xmlParser {

    /**
     * A later node with the same name overwrites the earlier entry.
     */
    HashMap<String,String> xmlData = new HashMap<String, String>();

    public xmlParser(String xml){

        if(xml.equals("")) return;

        //Merges the LayerNames node into the LayerColours node
        xml = xml.replace("</LayerColours><LayerNames>","").replace("</LayerNames>","</LayerColours>");

        System.out.println("["+xml+"]");

        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //refuse DOCTYPE declarations where the parser supports it
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            NodeList nodes = doc.getFirstChild().getChildNodes();
            NodeList children;

            for(int i = 0; i < nodes .getLength(); i++){

                //if node has element children, add these
                if(nodes.item(i).hasChildNodes() && nodes.item(i).getFirstChild().getNodeType() == Node.ELEMENT_NODE){
                    children = nodes.item(i).getChildNodes();
                    for(int j = 0; j < children.getLength(); j++){
                        xmlData.put(children.item(j).getNodeName(),children.item(j).getTextContent());
                    }
                }else{
                    //otherwise add the node itself
                    xmlData.put(nodes.item(i).getNodeName(),nodes.item(i).getTextContent());
                }
            }
        } catch (Exception e) {
            // Entries added before the exception stay in the map.
            e.printStackTrace();
        }
    }




    public String getString(String key){
        if(xmlData.containsKey(key)){
            return xmlData.get(key);
        }
        return "";
    }

    public Float getFloat(String key){
        if(xmlData.containsKey(key)){
            // Float.valueOf throws NumberFormatException if the stored text is not numeric, e.g.
            // empty.
            return Float.valueOf(xmlData.get(key));
        }
        return 0.0F;
    }

    public Boolean getBoolean(String key){
        if(xmlData.containsKey(key)){
            // Only the exact text "1" counts as true.
            return xmlData.get(key).equals("1");
        }
        return false;
    }
}
