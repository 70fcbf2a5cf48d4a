/*
 * Parses a fixed HTML string with Jsoup, then edits the resulting tree and prints it; the string
 * holds template markers, a nested div block and a two-row table. main first walks every element
 * under the div with id test. It then stamps 1-based sortid attributes on each tr and on each td
 * within its row, and reads those stamps back into a map from input name to cell and row position.
 * Last, it changes an input and a list through a clone of each plus copyAllAttr or
 * copyAllElements, and prints the whole document; the sortid pass must run before the map pass,
 * which reads its attributes.
 */
package com.evvino.aeolus.dyform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class TestJSoup {

    public static void main(String[] args) {

    	String html = "<html><head><title>${aaa}First parse</title></head><body><p>Parsed HTML into a doc.</p>";
    	
    	html+="<% for(vo in list){ %>";
    	html+="${vo.name}";
    	html+="<% } %>";
    	
    	html+="<div id='test'><div id='test2'><div id='test3'><div id='test4'>444</div></div><!-- 魂牵梦萦地厅  --><input type='text' data-option='fit:true' class='textfield' value='123' /></div></div>";
    	html+="<!-- ds d sd sd -->";
    	html+="<table id='sztable' class='sztable'>";
    	html+="<tr>";
    	
    	html+="<td><input type='input' id='a1' name='a1'/> </td>";
    	html+="<td><input type='input' id='a2' name='a2'/> </td>";
    	html+="</tr>";

    	html+="<tr>";
    	html+="<td><input type='input' id='a3' name='a3'/> </td>";
    	
    	html+="<td class='sztabletext'>标题<span style='color: red'>*</span>";
    	html+="<div id='a0001'>";
    	html+="<ul>";
    	html+="<li>11</li>";
    	html+="<li>22</li>";
    	html+="</ul>";
    	html+="</div>";
    	html+="</td>";
    	html+="</tr>";
    	html+="</table>";
    	
    	html+="</body></html>";
        Document doc = Jsoup.parse(html);
        
        Element div = doc.getElementById("test");
        
        // getAllElements includes the test div itself as well as every nested element, so the
        // direct child nodes of each level, text and comment nodes included, are printed once.
        Elements els = div.getAllElements();
        for(Element el : els){
        	List<Node> elss = el.childNodes();
        	for(Node el2:elss){
        		if("input".equalsIgnoreCase(el2.nodeName())){
        			// The attribute is set before the print below, so each input's listing already
        			// shows aaa::aaa.
        			el2.attr("aaa", "aaa");
        		}
        		
        		System.out.println(el2.nodeName());
        		List<Attribute> attss = el2.attributes().asList();
        		for(Attribute at:attss){
        			System.out.println(at.getKey() + "::"+at.getValue());
        		}
        	}
        	
        	
        	
        	 System.out.println("=================");
        }
        
         System.out.println("=================");
        
        
        Elements trEls = doc.select("tr");
        int trindex = 1;
        for(Element trel : trEls){
        	trel.attr("sortid", trindex+"");
        	trindex++;
        	int tdindex  = 1;
        	// tdindex is reset for every tr, so cell numbering restarts at 1 in each row.
        	Elements tdEls = trel.select("td");
        	for(Element tdel : tdEls){
        		tdel.attr("sortid", tdindex + "");
        		tdindex++;
        	}
        }
        
        
        Map<String, String> compMap = new HashMap<String, String>();
        
        Elements tdEls = doc.select("td");
        for(Element td : tdEls){
        	List<Node> elss = td.childNodes();
        	for(Node el2:elss){
        		if(el2.hasAttr("name")){
        			String name = el2.attr("name");
        			Node pnode = el2.parentNode();
        			Node ppnode = pnode.parentNode();
        			// pnode is the td and ppnode its tr, so the value is cell then row: a1 maps to
        			// 1,1, a2 to 2,1 and a3 to 1,2.
        			compMap.put(name, pnode.attr("sortid") + "," + ppnode.attr("sortid"));
        		}else{
        			// Nodes without a name, such as the space text after each input and the title
        			// cell's text, span and div, are only printed.
        			System.out.println("====");
        			System.out.println(el2.outerHtml());
        			System.out.println("====");
        		}
        	}
        }
        
        System.out.println(compMap);

        
        Element elc = doc.select("input[id=a3]").get(0);
        // Only the clone carries the new attribute; copyAllAttr then writes it onto the original
        // input, which is the one still in the document.
        Element elc2 = elc.clone().attr("aaa", "111");
        
        copyAllAttr(elc2, elc);
        
        
        Element e1 = doc.getElementById("a0001");
        Element e2 = e1.clone();
        // The new list item exists only in the detached clone until copyAllElements moves its
        // markup into the original div.
        e2.select("ul").append("<li>333</li>");
        copyAllElements(e2, e1);
        
        System.out.println(doc.html());
        
    }
    
    
    public static void copyAllElements(Element fromEl,Element toEl){
    	List<Node> elm = fromEl.childNodes();
    	
    	// children() returns element nodes only, so text nodes directly inside toEl stay and end
    	// up before the appended markup.
    	Elements elss = toEl.children();
    	for(Element el : elss){
    		el.remove();
    	}
    	
    	// fromEl's inner HTML is serialized and reparsed here, so toEl receives new nodes rather
    	// than fromEl's own.
    	toEl.append(fromEl.html());
    }
    
    
    public static void copyAllAttr(Element fromEl,Element toEl){
    	Attributes attrs = fromEl.attributes();
		// Every attribute of fromEl is written to toEl, overwriting equal keys; attributes that
		// only toEl has are kept.
		for(Attribute att : attrs){
			toEl.attr(att.getKey(), att.getValue());
		}
    }
 
}
