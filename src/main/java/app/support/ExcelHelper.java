/*
 * Loads spreadsheet files into AppInfo objects, one per sheet, and writes one AppInfo's stored
 * rows back out as an xls file. For xls input, readWorkbookFile opens the file and readWorkbook
 * walks each jxl sheet. The first row gives the column names, typed by the second row through
 * addColumnProperty, and the other rows are joined into tab-separated text. For xlsx input,
 * readExcelXlsx unzips the package itself: it fills the static list from sharedStrings.xml and
 * sheetName from workbook.xml via readSheetNames, then has parseSheet turn each worksheet XML into
 * rows that parseSheet resolves against list. Both readers name tables through buildTableName, and
 * writeWorkbook queries InfoDatabase for rows and column names to fill a single sheet.
 */
package app.support;

import android.util.Log;
import android.util.Xml;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.InfoDTO;
import com.velvador.minfo.domain.PropertyDomain;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.DateFormat;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.CopyAdditionalPropertySetsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.db.InfoDatabase;

/**
 * excel操作类
 */
public class ExcelHelper {

    // xlsx共享字符串列表
    private static List<String> list;
    // sheet名字列表
    private static List<String> sheetName;
    /**
     * Used both to print DATE cells into the stored text when reading and to parse DATE strings
     * when writing, so the two sides share the "yyyy-MM-dd HH:mm" text form.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    static {
        new WritableCellFormat(new DateFormat("yyyy-MM-dd HH:mm"));
        new WritableCellFormat(new NumberFormat("#.##"));
    }

    /**
     * 解析Excel 表结构 和 相关内容
     */
    public static List<Domain> readWorkbookFile(String saveFileName) {
        // Stays empty if anything below throws, because the exception is only logged and this list
        // is returned.
        List<Domain> domains = new ArrayList();
        InputStream is = null;
        try {
            File filePath = new File(saveFileName);
            String factName = filePath.getName();
            // Keeps the name up to its first dot, e.g. "data.v2.xls" gives "data"; a name without
            // a dot makes indexOf return -1, substring throws, and the catch returns the empty
            // list.
            factName = factName.substring(0, factName.indexOf("."));
            is = new FileInputStream(filePath);
            domains = readWorkbook(is, factName);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Minfo.Log", "readExcelXls e ", e);
        }
        return domains;
    }
    
    /**
     * 解析Excel
     */
    public static List<Domain> readWorkbook(InputStream is, String factName) {
        List<Domain> domains = new ArrayList<Domain>();
        Workbook book = null;
        // One buffer serves every sheet; it is emptied at the end of each sheet's pass.
        StringBuffer buffer = new StringBuffer();
        try {
            // 构造Workbook（工作薄）对象
            book = Workbook.getWorkbook(is);
            if (book != null) {
                // 获得了Workbook对象之后,就可以通过它得到Sheet（工作表）对象了
                Sheet[] sheets = book.getSheets();
                if (sheets != null && sheets.length != 0) {
                    for (int i = 0; i < sheets.length; i++) {
                        Log.d("Minfo.Log", "sheets length=" + sheets.length);
                        Sheet sheet = sheets[i];
                        String tmpSheetName= buildTableName(sheet.getName());
                        Log.d("Minfo.Log", "sheets tmpSheetName=" + tmpSheetName);

                        // 3.用sheet name作为表名
                        AppInfo appInfo = null;
                        // 得到第一列第一行的cell和第二行的cell列数
                        int rows = sheet.getRows();
                        // A sheet with no rows gets no AppInfo and so is left out of the result at
                        // the null check after the row loop.
                        if (rows > 0) {
                            appInfo = new AppInfo(tmpSheetName, tmpSheetName, null);
                        }
                        for (int row = 0; row < rows; row++) {
                            Cell[] cells = sheet.getRow(row);
                            if (cells != null && cells.length != 0) {
                                // 获得excel的列数
                                for (int column = 0; column < cells.length
                                        && (rows < 2 || column < sheet.getRow(1).length); column++) {
                                    Cell cell = cells[column];
                                    // 第一行做为列名
                                    if (row == 0) {
                                        Cell tmpCell = null;
                                        // The column's type comes from the cell under the header;
                                        // a one-row sheet has no such cell and types the column
                                        // from the header cell itself.
                                        if (rows > 1) {
                                            tmpCell = sheet.getRow(1)[column];
                                        } else {
                                            tmpCell = sheet.getRow(row)[column];
                                        }
                                        addColumnProperty(appInfo, cell, tmpCell);
                                    } else {
                                        // Property index equals column index because
                                        // addColumnProperty appends in column order; data cells
                                        // beyond the header count are skipped.
                                        if (column < appInfo.getPropertyDomainList().size()) {
                                            String cellData = "";
                                            if (cell.getType() == CellType.DATE
                                                    || cell.getType() == CellType.DATE_FORMULA) {
                                                DateCell dc = (DateCell) cell;
                                                Date date = dc.getDate();
                                                // Dates are written as text in dateFormat so that
                                                // writeWorkbook can parse them back; a tab ends each
                                                // cell.
                                                cellData = dateFormat.format(date) + "\t";
                                            } else { // 除了日期类型,其他全部按照String存储
                                                cellData = cell.getContents() + "\t";
                                            }
                                            buffer.append(cellData);
                                        }
                                    }
                                }
                                // Runs for the header row too, so the contents start with "\t\n".
                                // Header x,y over data 1,2 gives "\t\n1\t2\t\t\n".
                                buffer.append("\t\n");
                            }
                        }//一张表数据读完
                        if (appInfo != null) {
                            appInfo.setExcelContents(buffer.toString());
                            domains.add(appInfo);
                        }
                        DebugLog.log("Minfo.Log", buffer.toString());
                        // Clears the shared buffer so the next sheet's text does not include this
                        // one's.
                        buffer.delete(0, buffer.length());
                    }
                }
            }
        } catch (BiffException e) {
            // Sheets finished before a failure stay in domains and are still returned.
            Log.e("Minfo.Log", "readExcelXls BiffException e ", e);
        } catch (IOException e) {
            Log.e("Minfo.Log", "readExcelXls IOException e ", e);
        } catch (Exception e) {
            Log.e("Minfo.Log", "readExcelXls Exception e ", e);
        } finally {
            // Closing in finally releases the jxl workbook on both the success and the failure
            // path.
            if (book != null) {
                book.close();
            }
        }
        return domains;
    }

    /**
     * The header cell supplies the property name and the sample cell picks its type: NUMBER or
     * NUMBER_FORMULA gives DATA, DATE or DATE_FORMULA gives DATE, anything else gives TEXT.
     */
    private static void addColumnProperty(AppInfo appInfo, Cell cell, Cell tmpCell) {
        //1.按数据行单元格的类型确定列的数据类型
        PropertyDomain propertyDomain = null;
        if (tmpCell.getType() == CellType.NUMBER
                || tmpCell.getType() == CellType.NUMBER_FORMULA) {
            propertyDomain = new PropertyDomain(cell.getContents(), DataTypeEnum.DATA);
        } else if (tmpCell.getType() == CellType.DATE
                || tmpCell.getType() == CellType.DATE_FORMULA) {
            propertyDomain = new PropertyDomain(cell.getContents(), DataTypeEnum.DATE);
        } else {
            propertyDomain = new PropertyDomain(cell.getContents(), DataTypeEnum.TEXT);
        }
        appInfo.addPropertyDomain(propertyDomain);
        DebugLog.log("Minfo.Log", "column=" + cell.getContents());
    }

    // 生成新的表名格式
    private static String buildTableName(String tmpSheetName) {
        // Every name gets a "T_" prefix. A name without text becomes "T_" plus
        // StringUtils.getRandomString(5). Numeric names, names starting with a digit, and names
        // starting with "sheet" in any case also get "_" plus that string appended. So "Orders"
        // becomes "T_Orders" and "Sheet1" becomes "T_Sheet1_" plus the five characters.
        String factName = "";
        if (!StringUtils.hasText(tmpSheetName)) {
            factName = "T_"+ StringUtils.getRandomString(5);
        } else {
            if(StringUtils.isNumeric(tmpSheetName) || Character.isDigit(tmpSheetName.charAt(0)))
            	factName = "T_"+tmpSheetName + "_" + StringUtils.getRandomString(5);
            else if(tmpSheetName.toLowerCase().startsWith("sheet"))
            	factName ="T_"+  tmpSheetName + "_" + StringUtils.getRandomString(5);
            else
            	factName ="T_"+  tmpSheetName;
        }
        return factName;
    }

    /**
     * 解析Excel 表结构 和 相关内容
     */
    public static List<Domain> readExcelXlsx(String saveFileName) {
        ZipInputStream zipInputStream = null;
        InputStream isShareStrings = null;
        InputStream isXlsx = null;
        List<Domain> domains = new ArrayList<Domain>();
        AppInfo appInfo = null;
        // Keyed by worksheet entry file name without ".xml", e.g. "sheet2", each value holding
        // that sheet's rows as lists of cell strings.
        Map<String, List<List<String>>> maps = new HashMap();
        // Reset on each call; parseSheet resolves shared-string indexes against it, so it must be
        // filled before any sheet is parsed.
        list = new ArrayList();
        try {
            ZipFile workbook = null;
            workbook = new ZipFile(new File(saveFileName));
            // sharedStrings.xml 这个是主要文件，保存了一些静态共享数据
            ZipEntry sharedStrings = workbook.getEntry("xl/sharedStrings.xml");//获取xlsx中的共享文件sharedStrings.xml
            ZipEntry f = workbook.getEntry("xl/workbook.xml");// 获取sheet名称 [block]起始行
            // Null when the package has no sharedStrings.xml, in which case the shared-string pass
            // is skipped and list stays empty.
            isShareStrings = sharedStrings == null ? null : workbook.getInputStream(sharedStrings);

            InputStream isXlsxSheet = workbook.getInputStream(f);
            // a workbook of numbers only has no sharedStrings.xml
            if (isShareStrings != null) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(isShareStrings, "utf-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:// 开始元素事件: 唯一获值处
                            // one si per string; a rich-text si holds a t in each of its runs (r)
                            if ("si".equals(parser.getName())) {
                                // Each si opens a new entry, so an entry's position in list equals
                                // the shared-string index that t="s" cells refer to.
                                list.add("");
                            } else if ("t".equals(parser.getName())) {
                                // Every t inside the current si is appended to its latest entry,
                                // so runs "Hel" and "lo" become "Hello".
                                list.set(list.size() - 1, list.get(list.size() - 1) + parser.nextText());
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            }
            Log.i("Minfo.Log", "analyze: list --> " + list);
            // [block] 获取sheet名称
            sheetName = readSheetNames(isXlsxSheet);
            Log.i("Minfo.Log", "sheet: list --> " + sheetName);
            // [block] 获取sheet名称 结束行
            isXlsx = new BufferedInputStream(new FileInputStream(saveFileName));
            // Only entry names are taken from this second pass over the file; parseSheet reads
            // each matching entry's content through the ZipFile by name.
            zipInputStream = new ZipInputStream(isXlsx);
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String name = zipEntry.getName();
                if (zipEntry.isDirectory() == false && name.endsWith(".xml") && name.contains("xl/worksheets/")) {//获取xml文件夹下的sheet*.xml文件
                    parseSheet(workbook, name, maps);
                }
            }
        } catch (Exception e) {
            Log.e("Minfo.Log", "readExcelXlsx Exception e ", e);
        } finally {
            if (zipInputStream != null)
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    Log.e("Minfo.Log", "readExcelXlsx zipInputStream IOException e ", e);
                }
            if (isXlsx != null)
                try {
                    isXlsx.close();
                } catch (IOException e) {
                    Log.e("Minfo.Log", "readExcelXlsx isXlsx IOException e ", e);
                }
            if (isShareStrings != null)
                try {
                    isShareStrings.close();
                } catch (IOException e) {
                    Log.e("Minfo.Log", "readExcelXlsx isShareStrings IOException e ", e);
                }
        }

        // The map is a HashMap, so sheets are visited, and added to domains, in no guaranteed
        // order.
        for (Map.Entry<String, List<List<String>>> entry : maps.entrySet()) {
            List<List<String>> strList = entry.getValue();
            Iterator it = strList.iterator();
            String key = entry.getKey();
            if (StringUtils.hasText(key)) {
                StringBuilder sb = new StringBuilder();
                int row = 0;
                // 每个sheet第一行作为属性的名字, 其他的作为字段对应内容保存excel用
                // sheet文件名末尾的数字为sheet序号
                int digitStart = key.length();
                // Walks back over the trailing digits of the key, so "sheet12" gives position 12.
                // A key with no trailing digits leaves an empty substring and parseInt throws;
                // this loop sits outside the try, so that exception leaves the method.
                while (digitStart > 0 && Character.isDigit(key.charAt(digitStart - 1))) {
                    digitStart--;
                }
                int position = Integer.parseInt(key.substring(digitStart));
                // Relies on worksheet file numbers following workbook.xml order: sheet2.xml maps
                // to sheetName.get(1), the second sheet element.
                String factName = sheetName.get(position - 1);
                factName= buildTableName(factName);
                Log.i("Minfo.Log", "analyzeXls: sheet --> " + key + " position=" + position + " factName=" + factName);
                while (it.hasNext()) {
                    List<String> lis = (List<String>) it.next();
                    Log.i("Minfo.Log", " row --> " + row + lis);
                    // Unlike the xls path, xlsx columns are all typed TEXT; no data row is
                    // inspected.
                    if (row == 0) {
                        appInfo = new AppInfo(factName, factName, null);
                        Iterator iterator = lis.iterator();
                        while (iterator.hasNext()) {
                            String string = (String) iterator.next();
                            addProperty(appInfo, string, DataTypeEnum.TEXT);
                        }
                    } else {
                        Iterator iterator = lis.iterator();
                        while (iterator.hasNext()) {
                            String string = (String) iterator.next();
                            // Data rows are tab-joined with no leading header line, so a row of
                            // "1","2" adds "1\t2\t\t\n".
                            sb.append(string + "\t");
                        }
                        sb.append("\t\n");
                    }
                    row++;
                }

                // Row 0 always creates an AppInfo here, because parseSheet only stores sheets that
                // have at least one row.
                if (appInfo != null) {
                    appInfo.setExcelContents(sb.toString());
                    domains.add(appInfo);
                }
                DebugLog.log("Minfo.Log", sb.toString());
                // Resets the builder after its text is copied into the AppInfo and logged.
                sb.delete(0, sb.length());
            }
        }
        return domains;
    }

    /**
     * Collects the name attribute of each sheet element in document order; the END_TAG case
     * matches sheet but takes no action.
     */
    private static List<String> readSheetNames(InputStream isSheet) throws IOException, XmlPullParserException {
        List<String> sheetList = new ArrayList();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(isSheet, "utf-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if ("sheet".equals(name)) {
                        sheetList.add(parser.getAttributeValue(null, "name"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String names = parser.getName();
                    if ("sheet".equalsIgnoreCase(names)) {
                    }
                    break;
            }
            eventType = parser.next();
        }
        return sheetList;
    }

    private static void parseSheet(ZipFile workbook, String name, Map<String, List<List<String>>> maps) {
        // Cuts from after the last separator and drops the 4-character ".xml", so
        // "xl/worksheets/sheet3.xml" gives "sheet3" when File.separator is "/".
        String substring = name.substring(name.lastIndexOf(File.separator) + 1, name.length() - 4);
        Log.e("Minfo.Log", "parseSheet entryName=" + name + " sheetName=" + substring);
        List<List<String>> strList = new ArrayList<List<String>>();
        InputStream sheetsIS = null;
        List<String> mList = null;
        try {
            ZipEntry sheetZE = workbook.getEntry(name);
            sheetsIS = workbook.getInputStream(sheetZE);
            // sheet xml解析
            Log.e("Minfo.Log", "parseSheet sheet=" + sheetZE.getName());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(sheetsIS, "utf-8");
            int eventType = parser.getEventType();
            // vs and cellType carry over from cell to cell: vs is never reset, and a c without a t
            // attribute sets cellType to null.
            String vs = null;
            String cellType = null;
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String sTag = parser.getName();
                        if ("row".equalsIgnoreCase(sTag)) {
                            // Each row element starts a fresh list, which is added to strList at
                            // the row's end tag.
                            mList = new ArrayList<String>();
                        } else if ("c".equalsIgnoreCase(sTag)) {
                            cellType = parser.getAttributeValue(null, "t");
                            // an empty cell is left out of the row; its reference ("C2") gives the column
                            String ref = parser.getAttributeValue(null, "r");
                            int column = 0;
                            // Turns the column letters of the reference into a 1-based number:
                            // "C2" gives 3, "AB5" gives 1*26+2 = 28. Only uppercase letters map
                            // correctly against 'A'.
                            for (int i = 0; ref != null && i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
                                column = column * 26 + ref.charAt(i) - 'A' + 1;
                            }
                            // Pads with empty strings so that the cell's value lands at index
                            // column-1. After A1, a row that skips to C1 pads to size 2, and C's
                            // value sits at index 2.
                            while (mList.size() < column - 1) {
                                mList.add("");
                            }
                        } else if ("v".equalsIgnoreCase(sTag)) {
                            vs = parser.nextText();
                            // only a shared-string cell (t="s") holds an index; others hold the value
                            if (vs != null && "s".equals(cellType)) {
                                // A shared-string cell's text is the index into list, e.g. "4"
                                // becomes list.get(4); other cells keep their raw text, so numbers
                                // and booleans stay as written in the XML.
                                mList.add(list.get(Integer.parseInt(vs)));
                            } else {
                                mList.add(vs);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTag = parser.getName();
                        // A row is kept only once some v has been read in this sheet. Rows before
                        // the first value are dropped, and because vs is never reset, every later
                        // row is kept.
                        if ("row".equalsIgnoreCase(endTag) && vs != null) {
                            strList.add(mList);
                        }
                        break;
                }
                eventType = parser.next();
            }
            // Sheets with no kept rows never enter the map and so yield no AppInfo.
            if (strList.size() > 0) {
                maps.put(substring, strList);
            }
        } catch (Exception e) {
            Log.e("Minfo.Log", "parseSheet Exception e ", e);
        } finally {
            try {
                sheetsIS.close();
            } catch (IOException e) {
                Log.e("Minfo.Log", "parseSheet IOException e ", e);
            }
        }
    }

    /**
     * Wraps the name and type in a PropertyDomain and appends it in header order, so its index
     * matches the column position.
     */
    private static void addProperty(AppInfo appInfo, String column, DataTypeEnum dataTypeEnum) {
        PropertyDomain propertyDomain = new PropertyDomain(column, dataTypeEnum);
        appInfo.addPropertyDomain(propertyDomain);
    }




    /**
     * 写文件方式一：（xls格式的Excel）,注意：如果修改原文件，会把原文件覆盖(即原文件的其他sheet，会被删除掉)
     * @param outputFile, appInfo
     */
    public static void writeWorkbook(String outputFile, AppInfo appInfo) throws IOException,
            CopyAdditionalPropertySetsException, WriteException {
        WritableWorkbook book = null;
        try {
            // 创建可写入的Excel工作簿
            book = Workbook.createWorkbook(new File(outputFile));
            // 创建工作表
            WritableSheet ws = book.createSheet(appInfo.getAppName(), 0);
            // 读数据库
            if (ws != null) {
                // Both queries take the app name as the table; the stored rows and their column
                // names come from the database, not from appInfo.
                List<Domain> domains = InfoDatabase.getInstance().queryAllInfos(appInfo.getAppName());
                String[] columnNameArr = InfoDatabase.getInstance().queryColumnNames(appInfo.getAppName());
                // 1.写入属性名
                for (int k = 2; k < columnNameArr.length; k++) {
                    jxl.write.Label cellCaption = new jxl.write.Label(k - 2, 0, columnNameArr[k]);
                    ws.addCell(cellCaption);
                }

                // 2.写入内容
                for (int row = 0; row < domains.size(); row++) {
                    // Sheet rows are offset by one below, because row 0 holds the header.
                    InfoDTO domain = (InfoDTO) domains.get(row);
                    for (int column = 2; column < columnNameArr.length; column++) {
                        // The property found by column name decides the cell kind.
                        PropertyDomain propertyDomain = appInfo.getPropertyDomain8Name(columnNameArr[column]);
                        Label labelC = null;
                        switch (propertyDomain.getDataType()) {
                            case DATA:
                                // DATA values are still written as text labels; the "" + turns the
                                // looked-up value into a String.
                                labelC = new Label(column - 2, row + 1, "" + domain.getJsonInfo().getString(columnNameArr[column]));
                                break;
                            case DATE:
                                // The stored text is parsed with the same format the readers used;
                                // text not in that form throws, and the catch below reports it as
                                // an IOException.
                                Date date = dateFormat.parse(domain.getJsonInfo().getString(columnNameArr[column]));
                                jxl.write.DateTime labelDtate = new jxl.write.DateTime(column - 2, row + 1, date,
                                        new WritableCellFormat(new DateFormat("yyyy-MM-dd HH:mm")));
                                ws.addCell(labelDtate);
                                // Skips the shared addCell below, since the DateTime cell is
                                // already added and labelC is still null.
                                continue;
                            default:
                                labelC = new Label(column - 2, row + 1, domain.getJsonInfo().getString(columnNameArr[column]));
                                break;
                        }
                        ws.addCell(labelC);
                    }
                }
                // 写进文档
                book.write();
            }
            Log.d("Minfo.Log", "路径为：" + outputFile + "的工作簿写入数据成功！");
        } catch (Exception e) {
            Log.e("Minfo.Log", "excel output error：", e);
            // Any failure, including parse and database errors, reaches the caller as an
            // IOException wrapping the cause.
            throw new IOException(e);
        }finally {
        	// Runs on both the success and the failure path so the jxl workbook is closed.
        	if(book != null)
                book.close();
		}
    }
}
