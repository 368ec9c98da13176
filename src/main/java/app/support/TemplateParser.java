/*
 * Reads template tables from an XML stream into AppInfo objects with the DOM parser. Every table
 * element anywhere under the root becomes one AppInfo, filled from its name, icon and desc
 * attributes, and each direct item child becomes a PropertyDomain added to it. The list comes back
 * in document order, and it is empty when there is no table element.
 */
package app.support;

import com.velvador.minfo.common.AppInfoPaser;

import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.PropertyDomain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateParser implements AppInfoPaser{

	@Override
	public List<AppInfo> parse(InputStream is) throws Exception {
		List<AppInfo> tables = new ArrayList<AppInfo>();
		AppInfo table = null;
		//创建DocumentBuilderFactory
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations where the parser supports it, to block external entities
		try {
			// When the parser does not support this feature, the exception is printed and parsing
			// goes on without it.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		//创建DocumentBuilder
		DocumentBuilder builder = factory.newDocumentBuilder();
		//通过DocumentBuilder解析xml文件
		Document doc = builder.parse(is);
		Element rootElement = doc.getDocumentElement();
		//NodeList属于节点集合，存放节点
		NodeList items = rootElement.getElementsByTagName("table");
		for (int i = 0; i < items.getLength(); i++) {
			table = new AppInfo();
			//该节点是表节点
			Node tableNode = items.item(i);
			// name, icon and desc must all be present: getNamedItem returns null for a missing
			// one, and the call on that null throws, ending the whole parse.
			table.setAppName(tableNode.getAttributes()
					.getNamedItem("name").getNodeValue());
			table.setIconPath(tableNode.getAttributes()
					.getNamedItem("icon").getNodeValue());
			table.setAppDes(tableNode.getAttributes()
					.getNamedItem("desc").getNodeValue());
			//获取所有的子节点
			NodeList propertyList=tableNode.getChildNodes();
			for(int j=0;j<propertyList.getLength();j++){
				//获取属性节点
				Node propertyNode=propertyList.item(j);
				String propertyNodeName=propertyNode.getNodeName();
				// Only item elements count; text and comment children carry other node names and
				// are skipped.
				if(propertyNodeName.equals("item")){
					String name = propertyNode.getAttributes()
							.getNamedItem("name").getNodeValue();
					String type = propertyNode.getAttributes()
							.getNamedItem("type").getNodeValue();
					String selections = null;
					// The list attribute is read only when the item has exactly three attributes,
					// such as name, type and list; with two, selections stays null.
					if (propertyNode.getAttributes().getLength() == 3) {
						selections = propertyNode.getAttributes()
								.getNamedItem("list").getNodeValue();
					}
					// type must match a DataTypeEnum constant name exactly, or valueOf throws
					// IllegalArgumentException.
					PropertyDomain propertyDomain = new PropertyDomain(name, DataTypeEnum.valueOf(type), selections);
					table.addPropertyDomain(propertyDomain);
				}
			}
			tables.add(table);
		}

		return tables;
	}
	@Override
	public String serialize(List<AppInfo> appInfos) throws Exception {
		return null;
	}

}
