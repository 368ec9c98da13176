/*
 * Turns spreadsheet files into AppInfo models and writes stored records back out as .xls. The .xls
 * path uses jxl. Each sheet with rows becomes an AppInfo: the first row names typed columns, and
 * the later rows are kept as tab-separated text. The .xlsx path treats the file as a zip and pulls
 * shared strings and sheet names with XML pull parsers. It then parses each worksheet into rows of
 * strings and builds AppInfo objects the same way, with every column typed TEXT. writeExcel reads
 * records and column names through DatabaseManager and writes typed cells, using the same date
 * pattern the reader uses.
 */
package com.velvador.minfo.common;

import android.util.Log;
import android.util.Xml;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.db.DatabaseManager;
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
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All members are static, and the xlsx readers share the static lists below. A call to
 * readExcelXlsx rebuilds that state and then reads it, so it only holds meaningful data during
 * such a call.
 */
public class ExcelUtils {

    /**
     * The same "yyyy-MM-dd HH:mm" pattern formats date cells on read and parses stored strings on
     * write, so exported dates must match it.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static WritableCellFormat dateFormat = new WritableCellFormat(new DateFormat("yyyy-MM-dd HH:mm"));
    /**
     * The "#.##" pattern shows at most two decimals; the stored double itself is not rounded.
     */
    private static WritableCellFormat numberFormat = new WritableCellFormat(new NumberFormat("#.##"));

    /**
     * 读取Excel 97-2003 (扩展名：.xls)
     *
     * @param filePathTmp 文件名
     * @return list
     */
    public static List<Domain> readExcelXls(String filePathTmp) {
        List<Domain> appInfoList = new ArrayList<>();
        try {
            File excelFile = new File(filePathTmp);
            InputStream is = new FileInputStream(excelFile);
            // The base name is cut at the first dot, so "data.v2.xls" gives "data". A name without
            // a dot makes substring throw, which the catch below turns into an empty list.
            appInfoList = readExcelXls(is, excelFile.getName().substring(0, excelFile.getName().indexOf(".")));
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Minfo.Log", "readExcelXls e ", e);
        }
        return appInfoList;
    }

    /**
     * Builds the name an imported sheet is stored under; every result starts with "T_". An empty
     * name gives "T_" plus StringUtils.getRandomString(5). A name that is numeric or starts with a
     * digit, such as "12", and any name starting with "sheet" in any case, such as "Sheet1", gets
     * a random suffix as well, as in "T_Sheet1_" plus five characters. Any other name, such as
     * "Orders", becomes "T_Orders".
     */
    private static String getSheetName(String sheetNameTmp) {
        String sheetName = "";
        if (!StringUtils.hasText(sheetNameTmp)) {
            sheetName = "T_" + StringUtils.getRandomString(5);
        } else if (StringUtils.isNumeric(sheetNameTmp) || Character.isDigit(sheetNameTmp.charAt(0))) {
            sheetName = "T_" + sheetNameTmp + "_" + StringUtils.getRandomString(5);
        } else if (sheetNameTmp.toLowerCase().startsWith("sheet")) {
            sheetName = "T_" + sheetNameTmp + "_" + StringUtils.getRandomString(5);
        } else {
            sheetName = "T_" + sheetNameTmp;
        }
        return sheetName;
    }

    /**
     * 读取Excel 97-2003 (扩展名：.xls)
     *
     * @param is     输入流
     * @param dbName 文件名
     * @return list
     */
    public static List<Domain> readExcelXls(InputStream is, String dbName) {
        List<Domain> appInfoList = new ArrayList<>();
        Workbook book = null;
        StringBuffer sb = new StringBuffer();
        try {
            book = Workbook.getWorkbook(is);
            if (book != null) {
                Sheet[] sheets = book.getSheets();
                if (sheets != null) {
                    // A workbook with no sheets returns the empty list right away.
                    if (sheets.length == 0) {
                        return appInfoList;
                    }
                    for (int index = 0; index < sheets.length; index++) {
                        Log.d("Minfo.Log", "sheets length=" + sheets.length);
                        Sheet sheet = sheets[index];
                        String tmpSheetName = getSheetName(sheet.getName());
                        Log.d("Minfo.Log", "sheets tmpSheetName=" + tmpSheetName);
                        int rowLength = sheet.getRows();
                        // A sheet with zero rows leaves appInfo null, so no AppInfo is added for
                        // it below.
                        AppInfo appInfo = null;
                        if (rowLength > 0) {
                            appInfo = new AppInfo(tmpSheetName, tmpSheetName, null);
                        }
                        // One StringBuffer is reused across sheets and emptied at the end of each
                        // sheet, so its contents never carry over to the next AppInfo.
                        for (int row = 0; row < rowLength; row++) {
                            //获取row=row行的单元格数组
                            Cell[] cellds = sheet.getRow(row);
                            if (cellds != null) {
                                // An empty row adds no cells and no row separator.
                                if (cellds.length == 0) {
                                    continue;
                                }
                                // When the sheet has more than one row, the number of cells read
                                // per row is capped by the length of row 1, the first data row.
                                // Header cells beyond that length produce no column.
                                for (int i = 0; i < cellds.length && i < (rowLength > 1 ? sheet.getRow(1) : cellds).length; i++) {
                                    Cell cell = cellds[i];
                                    // Row 0 is the header. Each header cell names a column, and
                                    // the column's type comes from the cell beneath it in row 1.
                                    // In a one-row sheet the header cell is its own type source.
                                    if (row == 0) {
                                        if (rowLength > 1) {
                                            generateAppInfo(appInfo, cell, sheet.getRow(1)[i]);
                                        } else {
                                            generateAppInfo(appInfo, cell, sheet.getRow(row)[i]);
                                        }
                                        continue;
                                    }
                                    // In data rows, cells beyond the number of header columns are
                                    // dropped, so data lines up with the defined properties.
                                    if (i < appInfo.getPropertyDomainList().size()) {
                                        // Date cells are written through simpleDateFormat, so they
                                        // read like "2000-01-31 08:05". Every other cell uses
                                        // jxl's displayed contents.
                                        if (cell.getType() == CellType.DATE || cell.getType() == CellType.DATE_FORMULA) {
                                            DateCell dc = (DateCell) cell;
                                            sb.append(simpleDateFormat.format(dc.getDate()) + "\t");
                                        } else {
                                            sb.append(cell.getContents() + "\t");
                                        }
                                    }
                                }
                                // Each row ends with an extra tab and then a newline, so stored
                                // contents look like "a\tb\t\t\n" per row.
                                sb.append("\t\n");
                            }
                        }
                        if (appInfo != null) {
                            appInfo.setExcelContents(sb.toString());
                            appInfoList.add(appInfo);
                        }
                        LogMi.i("Minfo.Log", sb.toString());
                        sb.delete(0, sb.length());
                    }
                }
            }
        } catch (BiffException e) {
            Log.e("Minfo.Log", "readExcelXls BiffException e ", e);
        } catch (IOException e) {
            Log.e("Minfo.Log", "readExcelXls IOException e ", e);
        } catch (Exception e) {
            Log.e("Minfo.Log", "readExcelXls Exception e ", e);
        } finally {
            // The workbook is closed even after a parse error. Sheets finished before the error
            // stay in the returned list.
            if (book != null) {
                book.close();
            }
        }
        return appInfoList;
    }

    /**
     * Shared strings of the current .xlsx in file order. A cell with t="s" stores an index into
     * this list.
     */
    private static List<String> listCells;
    /**
     * Sheet display names in workbook.xml order. A worksheet file named sheetN is looked up at
     * position N-1.
     */
    private static List<String> listSheets;

    /**
     * 读取Excel 2007 OOXML (xlsx)
     *
     * @param fileName 文件路径
     * @return list
     */
    public static List<Domain> readExcelXlsx(String fileName) {
        List<Domain> modelList = new ArrayList<>();
        Map<String, List<List<String>>> map = new HashMap<>();
        //用于读取字符串信息模型
        InputStream sharedStringXML = null;
        InputStream isXlsx = null;
        ZipInputStream zipInputStream = null;
        // The shared string list is rebuilt on every call, before any worksheet is parsed, because
        // parseSheet reads it.
        listCells = new ArrayList<>();
        try {
            //获取工作簿模型中共享字符串和工作簿对象
            ZipFile xlsxFile = new ZipFile(new File(fileName));
            ZipEntry workBookXml = xlsxFile.getEntry(WORKBOOK);
            ZipEntry sharedStringsXml = xlsxFile.getEntry(SHAREDSTRINGS);
            // A workbook holding only numbers may have no sharedStrings.xml. In that case the
            // entry is null and the string list stays empty.
            sharedStringXML = sharedStringsXml == null ? null : xlsxFile.getInputStream(sharedStringsXml);
            InputStream workBookStream = xlsxFile.getInputStream(workBookXml);
            //解析共享字符串模型数据，保存到共享字符串列表中（只有数字的工作簿没有共享字符串）
            if (sharedStringXML != null) {
                XmlPullParser pullParser = Xml.newPullParser();
                pullParser.setInput(sharedStringXML, "utf-8");
                int event = pullParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String startTag = pullParser.getName();
                            // 每个字符串一个 si; 富文本的 si 在每个 r 中各有一个 t
                            if ("si".equals(startTag)) {
                                listCells.add("");
                            } else if ("t".equals(startTag)) {
                                listCells.set(listCells.size() - 1, listCells.get(listCells.size() - 1) + pullParser.nextText());
                            }
                            break;
                        default:
                            break;
                    }
                    event = pullParser.next();
                }
            }
            Log.i("Minfo.Log", "analyze: list --> " + listCells);
            //解析工作簿模型，获取每个sheet的名字列表
            listSheets = parseWorkbook(workBookStream);
            Log.i("Minfo.Log", "sheet: list --> " + listSheets);

            // The file is opened a second time as a stream only to list entry names; the sheet
            // contents are read through xlsxFile by name.
            isXlsx = new BufferedInputStream(new FileInputStream(fileName));
            zipInputStream = new ZipInputStream(isXlsx);
            while (true) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) {
                    break;
                }
                //解析工作薄模型对应的sheet表
                String sheetName = zipEntry.getName();
                // Only worksheet XML entries pass this filter: not a directory, name ending in
                // ".xml" and lying under "xl/worksheets/". Each one adds at most one entry to map.
                if (!zipEntry.isDirectory() && sheetName.endsWith(ENDXML) && sheetName.contains(DIRSHEET)) {
                    parseSheet(xlsxFile, sheetName, map);
                }
            }
        } catch (Exception e) {
            Log.e("Minfo.Log", "readExcelXlsx Exception e ", e);
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    Log.e("Minfo.Log", "readExcelXlsx zipInputStream IOException e ", e);
                }
            }
            if (isXlsx != null) {
                try {
                    isXlsx.close();
                } catch (IOException e) {
                    Log.e("Minfo.Log", "readExcelXlsx isXlsx IOException e ", e);
                }
            }
            if (sharedStringXML != null) {
                try {
                    sharedStringXML.close();
                } catch (IOException e) {
                    Log.e("Minfo.Log", "readExcelXlsx isShareStrings IOException e ", e);
                }
            }
        }
        // The map is a HashMap, so the order of the returned AppInfo objects follows hash
        // iteration, not sheet order.
        Iterator<Map.Entry<String, List<List<String>>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<List<String>>> next = iterator.next();
            Iterator<List<String>> iterator1 = next.getValue().iterator();
            int row = 0;
            String sheetName = next.getKey();
            if (StringUtils.hasText(sheetName)) {
                StringBuilder sb = new StringBuilder();
                // 取sheet文件名中的编号，如 sheet12 -> 12
                int index = Integer.parseInt(sheetName.replaceAll("\\D", ""));
                AppInfo appInfo = null;
                String tmpSheetName = getSheetName(listSheets.get(index - 1));
                Log.i("Minfo.Log", "analyzeXls: sheet --> " + sheetName + " position=" + index + " factName=" + tmpSheetName);
                while (iterator1.hasNext()) {
                    List<String> contentList = iterator1.next();
                    Log.i("Minfo.Log", " row --> " + row + contentList);
                    // The first parsed row becomes the columns, all typed TEXT. Later rows are
                    // joined with tabs in the same layout as the .xls reader.
                    if (row == 0) {
                        appInfo = new AppInfo(tmpSheetName, tmpSheetName, null);
                        for (String content : contentList) {
                            generateAppInfo(appInfo, content, DataTypeEnum.TEXT);
                        }
                    } else {
                        for (String content : contentList) {
                            sb.append(content + "\t");
                        }
                        sb.append("\t\n");
                    }
                    row++;
                }
                if (appInfo != null) {
                    appInfo.setExcelContents(sb.toString());
                    modelList.add(appInfo);
                }
                LogMi.i("Minfo.Log", sb.toString());
                sb.delete(0, sb.length());
            }
        }
        return modelList;
    }

    /**
     * 解析工作簿模型，获取sheet表的title
     *
     * @param stream 工作簿输入流
     * @return sheet名字列表
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static List<String> parseWorkbook(InputStream stream) throws XmlPullParserException, IOException {
        List<String> list = new ArrayList<>();
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(stream, "utf-8");
        int event = pullParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String startTag = pullParser.getName();
                    if ("sheet".equals(startTag)) {
                        list.add(pullParser.getAttributeValue(null, "name"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTag = pullParser.getName();
                    if ("sheet".equalsIgnoreCase(endTag)) {
                    }
                    break;
                default:
                    break;
            }
            event = pullParser.next();
        }
        return list;
    }

    /**
     * 解析sheet模型
     *
     * @param xlsxFile xlsx文件
     * @param zipEntry sheet条目名
     * @param map      保存每个sheet的内容
     */
    private static void parseSheet(ZipFile xlsxFile, String zipEntry, Map<String, List<List<String>>> map) {
        // The text after the last File.separator, minus its last four characters ".xml", becomes
        // the key. With "/" as the separator, "xl/worksheets/sheet3.xml" gives "sheet3".
        int index = zipEntry.lastIndexOf(File.separator);
        String sheetName = zipEntry.substring(index + 1, zipEntry.length() - 4);
        Log.e("Minfo.Log", "parseSheet entryName=" + zipEntry + " sheetName=" + sheetName);
        String value = null;
        String cellType = null;
        List<List<String>> rowList = new ArrayList<>();
        List<String> columnList = null;
        InputStream inputStreamSheet = null;
        try {
            ZipEntry sheet = xlsxFile.getEntry(zipEntry);
            inputStreamSheet = xlsxFile.getInputStream(sheet);
            Log.e("Minfo.Log", "parseSheet sheet=" + sheet.getName());
            XmlPullParser pullParserSheet = Xml.newPullParser();
            pullParserSheet.setInput(inputStreamSheet, "utf-8");
            int evenTypeSheet = pullParserSheet.getEventType();
            while (XmlPullParser.END_DOCUMENT != evenTypeSheet) {
                switch (evenTypeSheet) {
                    case XmlPullParser.START_TAG:
                        String tag = pullParserSheet.getName();
                        if ("row".equalsIgnoreCase(tag)) {
                            // 解析行
                            columnList = new ArrayList<>();
                        } else if ("c".equalsIgnoreCase(tag)) {
                            // The t attribute is kept until the next c element. The value branch
                            // reads it to tell shared-string indexes from literal values.
                            cellType = pullParserSheet.getAttributeValue(null, "t");
                            // 空单元格不写入行中, 按单元格引用(如 C2)补齐列位置
                            String ref = pullParserSheet.getAttributeValue(null, "r");
                            int column = 0;
                            // Converts the letters of a reference to a 1-based column number. "C2"
                            // gives 3, and "AB7" gives 1*26+2 = 28.
                            for (int i = 0; ref != null && i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
                                column = column * 26 + ref.charAt(i) - 'A' + 1;
                            }
                            // Empty cells are absent from the XML, so blanks are padded in up to
                            // the cell's column. For C2 after nothing in that row, two "" entries
                            // are added and the value lands at index 2.
                            while (columnList.size() < column - 1) {
                                columnList.add("");
                            }
                        } else if ("v".equalsIgnoreCase(tag)) {
                            // 解析单元格: 只有共享字符串单元格(t="s")存的是索引, 其他存的是值
                            value = pullParserSheet.nextText();
                            // With t="s", the text is an index, so "5" becomes listCells.get(5).
                            // Other types such as numbers or inline values are kept as the raw
                            // text.
                            if (value != null && "s".equals(cellType)) {
                                columnList.add(listCells.get(Integer.parseInt(value)));
                            } else {
                                columnList.add(value);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("row".equalsIgnoreCase(pullParserSheet.getName())) {
                            // value is not reset between rows. Once any cell in the sheet has had
                            // a v element, every later row is added, including rows with no
                            // values.
                            if (value != null) {
                                rowList.add(columnList);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // 下一个标签不一定是end tag, 也不一定是开始标签. 所以在解析数据的时候, 必须写一个while循环不停地获取下一个标签
                evenTypeSheet = pullParserSheet.next();
            }
            if (rowList != null && rowList.size() > 0) {
                map.put(sheetName, rowList);
            }
        } catch (Exception e) {
            Log.e("Minfo.Log", "parseSheet Exception e ", e);
        } finally {
            if (inputStreamSheet != null) {
                try {
                    inputStreamSheet.close();
                } catch (IOException e) {
                    Log.e("Minfo.Log", "parseSheet IOException e ", e);
                }
            }
        }
    }

    /**
     * Used by the .xlsx path, where no cell types are known, so callers pass TEXT.
     */
    private static void generateAppInfo(AppInfo appInfo, String columnName, DataTypeEnum dataType) {
        appInfo.addPropertyDomain(new PropertyDomain(columnName, dataType));
    }

    /**
     * The header cell gives the column name, and the type is taken from the data cell. NUMBER and
     * NUMBER_FORMULA map to DATA, DATE and DATE_FORMULA map to DATE, and everything else maps to
     * TEXT.
     */
    private static void generateAppInfo(AppInfo appInfo, Cell cellxls, Cell cellxlsData) {
        if (cellxlsData.getType() == CellType.NUMBER || cellxlsData.getType() == CellType.NUMBER_FORMULA) {
            appInfo.addPropertyDomain(new PropertyDomain(cellxls.getContents(), DataTypeEnum.DATA));
        } else if (cellxlsData.getType() == CellType.DATE || cellxlsData.getType() == CellType.DATE_FORMULA) {
            appInfo.addPropertyDomain(new PropertyDomain(cellxls.getContents(), DataTypeEnum.DATE));
        } else {
            appInfo.addPropertyDomain(new PropertyDomain(cellxls.getContents(), DataTypeEnum.TEXT));
        }
        LogMi.i("Minfo.Log", "column=" + cellxls.getContents());
    }

    /**
     * 写入数据到Excel中
     *
     * @param filePath 文件路径
     * @param appInfo  应用信息
     * @throws Exception
     */
    public static void writeExcel(String filePath, AppInfo appInfo) throws Exception {
        WritableWorkbook wwb = null;
        try {
            //创建Excel工作簿
            wwb = Workbook.createWorkbook(new File(filePath));
            if (wwb != null) {
                //创建第一个工作表
                WritableSheet ws = wwb.createSheet(appInfo.getAppName(), 0);
                if (ws != null) {
                    List<Domain> domains = DatabaseManager.getInstance().fetchInfosByAppName(appInfo.getAppName());
                    String[] columns = DatabaseManager.getInstance().fetchColumnNamesByAppName(appInfo.getAppName());
                    // The first two column names from the database are skipped. Column i goes to
                    // sheet column i-2, so names from index 2 onward fill columns 0, 1 and so on
                    // of header row 0.
                    for (int i = 2; i < columns.length; i++) {
                        Label data = new Label(i - 2, 0, columns[i]);
                        ws.addCell(data);
                    }
                    // Record number row is written to sheet row row+1, under the header.
                    for (int row = 0; row < domains.size(); row++) {
                        InfoDTO infoDTO = (InfoDTO) domains.get(row);
                        for (int column = 2; column < columns.length; column++) {
                            // The cell type comes from the AppInfo property whose name matches the
                            // database column. The value comes from the record's JSON under that
                            // same name.
                            PropertyDomain propertyDomain = appInfo.getPropertyDomain8Name(columns[column]);
                            switch (propertyDomain.getDataType()) {
                                case DATE:
                                    // The stored string must parse with "yyyy-MM-dd HH:mm", or a
                                    // ParseException ends the export.
                                    DateTime labelDTF = new DateTime(column - 2, row + 1, simpleDateFormat.parse(infoDTO.getJsonInfo().getString(columns[column])), dateFormat);
                                    ws.addCell(labelDTF);
                                    break;
                                case DATA:
                                    // The stored string must parse as a double. A
                                    // NumberFormatException otherwise propagates to the caller.
                                    jxl.write.Number labelNF = new jxl.write.Number(column - 2, row + 1, Double.parseDouble(infoDTO.getJsonInfo().getString(columns[column])), numberFormat);
                                    ws.addCell(labelNF);
                                    break;
                                default:
                                    Label label = new Label(column - 2, row + 1, infoDTO.getJsonInfo().getString(columns[column]));
                                    ws.addCell(label);
                                    break;
                            }
                        }
                    }
                    // Cells reach the file only through write(). close() in the finally block runs
                    // after it and also on failure.
                    wwb.write();// 写入Excel
                }
                System.out.println("路径为：" + filePath + "的工作簿写入数据成功！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and rethrown, so callers see every export failure.
            throw e;
        } finally {
            // 关闭流
            if (wwb != null) {
                wwb.close();
            }
        }
    }

    /**
     * Fixed entry names and prefixes inside an .xlsx zip. Entry lookups by these strings are
     * case-sensitive.
     */
    private static final String WORKBOOK = "xl/workbook.xml";
    private static final String SHAREDSTRINGS = "xl/sharedStrings.xml";
    private static final String ENDXML = ".xml";
    private static final String DIRSHEET = "xl/worksheets/";
}
