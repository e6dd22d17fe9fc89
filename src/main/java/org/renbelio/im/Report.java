/*
 * Produces Jasper reports that count items per issue or per disposition for a tenant over a date
 * range, writes them as an HTML or PDF file and returns the file's URL. A caller sets startDate,
 * endDate, type and displayType, then calls generateReport, which picks the issue or disposition
 * path by type. Each path builds the template, file and URL paths and runs a grouped count query.
 * It then passes the name and total pairs with the formatted dates to generateOutfileFile, which
 * compiles, fills and exports the report.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

public class Report 
{
    /**
     * Seconds since the epoch: generateOutfileFile multiplies it by 1000 before formatting, and
     * the same value is compared with startTime in the queries. It must be set before
     * generateReport, because unboxing a null Long throws a NullPointerException.
     */
    private Long startDate;
    /**
     * Inclusive upper bound in the same seconds unit, so an item whose startTime equals it is
     * counted.
     */
    private Long endDate;
    /**
     * Selects the report in generateReport: 1 gives the issue report, 2 the disposition report,
     * and any other value returns null.
     */
    private int type;
    /**
     * A value of 1 exports HTML and 2 exports PDF. It decides both the file extension in the path
     * builders and the exporter used in generateOutfileFile.
     */
    private int displayType;
    /**
     * The pattern is month-day-year; for example 0 seconds prints as 01-01-1970
     * in a UTC zone.
     */
    public static final String FORMAT_MM_DD_YYYY = "MM-dd-yyyy";
    
    
    public Long getStartDate()
    {
        return startDate;
    }
    public void setStartDate(Long startDate)
    {
        this.startDate = startDate;
    }
    public Long getEndDate()
    {
        return endDate;
    }
    public void setEndDate(Long endDate)
    {
        this.endDate = endDate;
    }
    public int getType()
    {
        return type;
    }
    public void setType(int type)
    {
        this.type = type;
    }
    public int getDisplayType()
    {
        return displayType;
    }
    public void setDisplayType(int displayType)
    {
        this.displayType = displayType;
    }
    
    
    /**
     * Returns the public URL of the written file. It returns null when type matches neither
     * report, when the query finds no rows or when Jasper fails.
     */
    public String generateReport(String tenantId,String username)
    {
        String lvURLPah=null;
        if(type == 1)
        {
            lvURLPah = generateIssueBinReport(tenantId,username);
        }
        else if (type == 2)
        {
            lvURLPah = generateDispositionReport(tenantId,username);
        }
        return lvURLPah;
        
    }
    
    /**
     * Builds the same disposition template, paths and query as generateDispositionReport and hands
     * them to generateOutfileFile.
     */
    private String generateHMReport(String tenantId,String username)
    {
        String inPut = new StringBuilder().append(Config.installPath).append("Dispositions.jrxml").toString();
        String outPut=new StringBuilder().append(Config.urlPath).append("reports/DispositionsReport_").append(username).append(".html").toString();
        String lvURLoutput=new StringBuilder().append(Config.urlToPath).append("reports/DispositionsReport_").append(username).append(".html").toString();
        if(displayType == 2)
        {
            outPut=new StringBuilder().append(Config.urlPath).append("reports/DispositionsReport_").append(username).append(".pdf").toString();
            lvURLoutput=new StringBuilder().append(Config.urlToPath).append("reports/DispositionsReport_").append(username).append(".pdf").toString();

        }
        List<IssueBinPieValues> listCont = reportsDispositions(tenantId,startDate,endDate);
        if(listCont.size() <= 0 )
        {
            return null;
        }
        return generateOutfileFile(inPut,outPut,lvURLoutput,listCont);
    }
    
    private String generateDispositionReport(String tenantId,String username)
    {
        String inPut = new StringBuilder().append(Config.installPath).append("Dispositions.jrxml").toString();
        // The file is written under Config.urlPath, while the returned link is built from
        // Config.urlToPath with the same relative name. Because the username is part of that name,
        // each new report for the same user and format overwrites the last. For user agent1 with
        // displayType 1, both end in reports/DispositionsReport_agent1.html.
        String outPut=new StringBuilder().append(Config.urlPath).append("reports/DispositionsReport_").append(username).append(".html").toString();
        String lvURLoutput=new StringBuilder().append(Config.urlToPath).append("reports/DispositionsReport_").append(username).append(".html").toString();
        // Only a value of 2 switches both the written path and the returned URL to a .pdf
        // extension.
        if(displayType == 2)
        {
            outPut=new StringBuilder().append(Config.urlPath).append("reports/DispositionsReport_").append(username).append(".pdf").toString();
            lvURLoutput=new StringBuilder().append(Config.urlToPath).append("reports/DispositionsReport_").append(username).append(".pdf").toString();

        }
        // One name and total per disposition text, counted from the tenant's items whose startTime
        // lies in the range.
        List<IssueBinPieValues> listCont = reportsDispositions(tenantId,startDate,endDate);
        // An empty list means no matching items, so no file is produced and null is returned.
        if(listCont.size() <= 0 )
        {
            return null;
        }
        return generateOutfileFile(inPut,outPut,lvURLoutput,listCont);
    }
    
    /**
     * Passes the formatted dates as the report parameters startDate and endDate, and the list as a
     * bean collection data source. The template is compiled from its jrxml file on every call.
     */
    private String generateOutfileFile(String inPut,String outPut,String lvURLoutput,List<IssueBinPieValues> listCont)
    {
        Map<String, Object> data=new HashMap<String, Object>();
        Calendar lvStartDate=Calendar.getInstance();
        // Scales seconds to milliseconds. For example, 86400 becomes 86400000 and prints as
        // 01-02-1970 in a UTC zone, although Calendar.getInstance uses the default zone.
        lvStartDate.setTimeInMillis(startDate*1000);
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MM_DD_YYYY);
        data.put("startDate", sdf.format(lvStartDate.getTime()));
        Calendar lvEndDate=Calendar.getInstance();
        lvEndDate.setTimeInMillis(endDate*1000);
        sdf = new SimpleDateFormat(FORMAT_MM_DD_YYYY);
        data.put("endDate", sdf.format(lvEndDate.getTime()));
        try
        {
            JasperReport jasperReport = JasperCompileManager.compileReport(inPut);
            JasperPrint jasperPrint=JasperFillManager.fillReport(jasperReport, data, new JRBeanCollectionDataSource(listCont));
            // Any displayType other than 1 takes the PDF exporter.
            if (displayType == 1)
            {
                JasperExportManager.exportReportToHtmlFile(jasperPrint, outPut);
            }
            else
            {
                JasperExportManager.exportReportToPdfFile(jasperPrint, outPut);
            }
        }catch(JRException e)
        {
            e.printStackTrace();
            return null;
        }
        return lvURLoutput;

    }
    
    private String generateIssueBinReport(String tenantId,String username)
    {
        // The issue report uses the IssuesBar.jrxml template and the IssuesBinReport_ file prefix.
        // Otherwise it follows the same path and extension rules as the disposition report.
        String inPut = new StringBuilder().append(Config.installPath).append("IssuesBar.jrxml").toString();
        String outPut=new StringBuilder().append(Config.urlPath).append("reports/IssuesBinReport_").append(username).append(".html").toString();
        String lvURLoutput=new StringBuilder().append(Config.urlToPath).append("reports/IssuesBinReport_").append(username).append(".html").toString();
        if(displayType == 2)
        {
            outPut=new StringBuilder().append(Config.urlPath).append("reports/IssuesBinReport_").append(username).append(".pdf").toString();
            lvURLoutput=new StringBuilder().append(Config.urlToPath).append("reports/IssuesBinReport_").append(username).append(".pdf").toString();

        }
        List<IssueBinPieValues> listCont = reportsIssuesBin(tenantId,startDate,endDate);
        if(listCont.size() <= 0 )
        {
            return null;
        }
        return generateOutfileFile(inPut,outPut,lvURLoutput,listCont);
    }
    
    /**
     * Counts items per issue text for a tenant whose startTime lies between startDate and endDate
     * inclusive, joining socialitems to issuesbin on issueBinId. Items without a matching issue
     * row are not counted. Returns an empty list if the driver is missing or the connection fails.
     */
    public static List<IssueBinPieValues> reportsIssuesBin(String tenantId,long startDate, long endDate)
    {
        LoggerI log = Log4jImp.getInstance();
        log.debug("TenantId[%s]:  reportsIssuesBin",tenantId);
        List<IssueBinPieValues> lvListOfIssuesBin = new ArrayList<IssueBinPieValues>();
        try
        {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(ClassNotFoundException e)
        {
            log.exception(e, "TenantId[%s]:  reportsIssuesBin - EXCEPTION drive name",tenantId);
            return lvListOfIssuesBin;
        }
        ODBCAccess odbcAccess = new ODBCAccess();
        
        if(odbcAccess.Connect()) 
        {
            // Grouping by the issue text merges issue rows that share the same text into one
            // total.
            String lvQuery = "SELECT issuesbin.issue as issue , count(issuesbin.issue) as total FROM socialitems,issuesbin WHERE socialitems.tenantId = ? AND socialitems.issueBinId = issuesbin.id AND socialitems.startTime >= ? AND  socialitems.startTime <= ?   group by issuesbin.issue";
            log.debug("TenantId[%s]:  reportsIssuesBin query[%s]",tenantId,lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, startDate);
            odbcAccess.SetField(3, endDate);
            ResultSet r = odbcAccess.Select();
            try
            {
                while(r.next())
                {
                    IssueBinPieValues lvValues = new IssueBinPieValues();
                    lvValues.setName(r.getString("issue"));
                    lvValues.setValue(r.getInt("total"));
                    lvListOfIssuesBin.add(lvValues);
                }
                log.debug("tenantId[%s]:  reportsIssuesBin got issues [%d]",tenantId,lvListOfIssuesBin.size());
                // The connection is closed on both the success and the SQLException path. Rows
                // read before an exception stay in the returned list.
                odbcAccess.Disconnect();
            }
            catch(SQLException e)
            {
                log.exception(e, "tenantId[%s]:  reportsIssuesBin - EXCEPTION select",tenantId);
                odbcAccess.Disconnect();
            }
        }
        return lvListOfIssuesBin;
    }
    
    /**
     * Follows the same flow as reportsIssuesBin but joins on dispositionId and groups by
     * disposition text, filling the same name and value holder.
     */
    public static List<IssueBinPieValues> reportsDispositions(String tenantId,long startDate, long endDate)
    {
        LoggerI log = Log4jImp.getInstance();
        log.debug("TenantId[%s]:  reportsIssuesBin",tenantId);
        List<IssueBinPieValues> lvListOfIssuesBin = new ArrayList<IssueBinPieValues>();
        try
        {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(ClassNotFoundException e)
        {
            log.exception(e, "TenantId[%s]:  reportsIssuesBin - EXCEPTION drive name",tenantId);
            return lvListOfIssuesBin;
        }
        ODBCAccess odbcAccess = new ODBCAccess();
        
        if(odbcAccess.Connect()) 
        {
            String lvQuery = "select dispositions.disposition as disposition, count(dispositions.disposition) as total from socialitems,dispositions WHERE socialitems.tenantId = ? AND socialitems.dispositionId = dispositions.id AND socialitems.startTime >= ? AND  socialitems.startTime <= ?  group by dispositions.disposition";
            log.debug("TenantId[%s]:  reportsDispositions query[%s]",tenantId,lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, startDate);
            odbcAccess.SetField(3, endDate);
            ResultSet r = odbcAccess.Select();
            try
            {
                while(r.next())
                {
                    IssueBinPieValues lvValues = new IssueBinPieValues();
                    lvValues.setName(r.getString("disposition"));
                    lvValues.setValue(r.getInt("total"));
                    lvListOfIssuesBin.add(lvValues);
                }
                log.debug("tenantId[%s]:  reportsIssuesBin got issues [%d] ",tenantId,lvListOfIssuesBin.size());
                odbcAccess.Disconnect();
            }
            catch(SQLException e)
            {
                log.exception(e, "tenantId[%s]:  reportsIssuesBin - EXCEPTION select",tenantId);
                odbcAccess.Disconnect();
            }
        }
        return lvListOfIssuesBin;
    }
    
    /**
     * Runs the same query and row mapping as reportsIssuesBin, so for equal arguments it returns
     * the same name and total pairs.
     */
    public static List<IssueBinPieValues> reportsHM(String tenantId,long startDate, long endDate)
    {
        LoggerI log = Log4jImp.getInstance();
        log.debug("TenantId[%s]:  reportsHM",tenantId);
        List<IssueBinPieValues> lvListOfIssuesBin = new ArrayList<IssueBinPieValues>();
        try
        {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(ClassNotFoundException e)
        {
            log.exception(e, "TenantId[%s]:  reportsHM - EXCEPTION drive name",tenantId);
            return lvListOfIssuesBin;
        }
        ODBCAccess odbcAccess = new ODBCAccess();
        
        if(odbcAccess.Connect()) 
        {
            String lvQuery = "SELECT issuesbin.issue as issue , count(issuesbin.issue) as total FROM socialitems,issuesbin WHERE socialitems.tenantId = ? AND socialitems.issueBinId = issuesbin.id AND socialitems.startTime >= ? AND  socialitems.startTime <= ?   group by issuesbin.issue";
            log.debug("TenantId[%s]:  reportsIssuesBin query[%s]",tenantId,lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, startDate);
            odbcAccess.SetField(3, endDate);
            ResultSet r = odbcAccess.Select();
            try
            {
                while(r.next())
                {
                    IssueBinPieValues lvValues = new IssueBinPieValues();
                    lvValues.setName(r.getString("issue"));
                    lvValues.setValue(r.getInt("total"));
                    lvListOfIssuesBin.add(lvValues);
                }
                log.debug("tenantId[%s]:  reportsIssuesBin got issues [%d]",tenantId,lvListOfIssuesBin.size());
                odbcAccess.Disconnect();
            }
            catch(SQLException e)
            {
                log.exception(e, "tenantId[%s]:  reportsIssuesBin - EXCEPTION select",tenantId);
                odbcAccess.Disconnect();
            }
        }
        return lvListOfIssuesBin;
    }
}
