/*
 * Static validation and file helpers for rule strings, taking a value plus a parameter text such
 * as "lt,10", "3~8" or "5,1". Most checks return true for null or "" so that only filled-in values
 * are tested. Where a parameter is read, the text before the first comma is the rule and "a~b"
 * gives a range with an optional open end. number() and matches() are the shared numeric and regex
 * tests the other checks build on. The remaining methods compute MD5 hex digests of bytes, Base64
 * text or files, and Base64-encode a file.
 */
package com.evvino.aeolus.tag;

import com.evvino.aeolus.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class Ognl {
    /**
     * Null and surrounding whitespace are ignored, so equals(null, "  ") and equals(" a", "a ")
     * are both true.
     */
    public static boolean equals(String v1 , String v2){
        v1 = v1 == null ? "" : v1.trim();
        v2 = v2 == null ? "" : v2.trim();
        return v1.equals(v2);
    }

    /**
     * False for null, "" or whitespace-only text; " x " gives true.
     */
    public static boolean noempty(String v){
        if(v == null || "".equals(v.trim())){
            return false;
        }
        return true;
    }

    /**
     * Trims before counting and counts null as 0; floatNumber, maxLenNumber and fixedNumber use it
     * for their length limits.
     */
    public  static  int charlength(String v){
        v = v == null ? "" : v.trim();
        return v.length();
    }

    //返回字符串长度 汉字算两个Size
    public  static  int stringlength(String v){
        int valueLength = 0;
        // The class spans U+0391 to U+FFE5, so Greek, Cyrillic and fullwidth characters count 2 as
        // well as Chinese; "ab中" gives 1+1+2 = 4. v must be non-null, since v.length() is called
        // directly.
        String chinese = "[\u0391-\uFFE5]";
        //获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
        for (int i = 0; i < v.length(); i++) {
            //获取一个字符
            String temp = v.substring(i, i + 1);
            //判断是否为中文字符
            if (temp.matches(chinese)) {
                //中文字符长度为2
                valueLength += 2;
            } else {
                //其他字符长度为1
                valueLength += 1;
            }
        }
        return valueLength;
    }

    /**
     * Null or "" returns true without testing; otherwise the whole string must match
     * (Matcher.matches, not find). The pattern is compiled on each call, and an invalid regex
     * throws PatternSyntaxException.
     */
    public  static  boolean  matches(String v,String regex){
        if(v != null && !"".equals(v)){
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(v);
            if (m.matches()){
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * One part means exact equality with v, which must then be non-null. Two parts are
     * "operator,number" with lt, lte, eq, neq, gte or gt in any case. Any other operator or part
     * count returns true. match("5","lt,10") compares 5.0 < 10.0, which is true.
     */
    public static  boolean  match(String v,String param){
        param = param == null ? "" : param;
        // split drops trailing empty parts, so "lt," yields one part and becomes an equality test
        // against "lt".
        String[] params = param.split(",");
        if(params.length == 1){
            return v.equals(params[0]);
        }else if(params.length == 2){
            String p1 = params[0].trim();
            String p2 = params[1].trim();
            Double vInt = 0.0;
            Double p2Int = 0.0;
            // number("") is true, so the empty check keeps Double.valueOf("") from throwing;
            // non-numeric v or bound stays 0.0, so match("abc","gt,-1") is true.
            if(number(v) && !"".equals(v)){
                vInt = Double.valueOf(v);
            }
            if(number(p2) && !"".equals(p2)){
                p2Int = Double.valueOf(p2);
            }
            if("lt".equalsIgnoreCase(p1)){
                if(vInt < p2Int){
                    return true;
                }
                return  false;
            }else if("lte".equalsIgnoreCase(p1)){
                if(vInt <= p2Int){
                    return true;
                }
                return  false;
            }else if("eq".equalsIgnoreCase(p1)){
                if(vInt.doubleValue() == p2Int.doubleValue()){
                    return true;
                }
                return  false;
            }else if("neq".equalsIgnoreCase(p1)){
                if(vInt.doubleValue() != p2Int.doubleValue()){
                    return true;
                }
                return  false;
            }else if("gte".equalsIgnoreCase(p1)){
                if(vInt >= p2Int){
                    return true;
                }
                return  false;
            }else if("gt".equalsIgnoreCase(p1)){
                if(vInt > p2Int){
                    return true;
                }
                return  false;
            }
        }
        return true;
    }

    /**
     * Tests that v is a whole number inside "start~end", bounds inclusive. A parameter with no "~"
     * gives false.
     */
    public static boolean range(String v,String param){
        if(v != null && !"".equals(v)){
            param = param == null ? "" : param;
            param = param.split(",")[0];
            // The -1 limit keeps empty ends, so "5~" becomes ["5", ""] and reaches the open-ended
            // branch instead of a one-part array.
            String[] params = param.split("~", -1);
            if(params.length == 2){
                String start = params[0].trim();
                String end = params[1].trim();
                Integer vInt = 0;
                Integer startInt = 0;
                Integer endInt = 0;
                // Decimals and non-numbers fail at once. A digit string beyond int range, such as
                // "3000000000", makes Integer.valueOf throw NumberFormatException.
                if(!number(v) || v.indexOf('.') >= 0){
                    return  false;
                }else{
                    vInt = Integer.valueOf(v);
                }
                if(number(start) && !"".equals(start)){
                    startInt = Integer.valueOf(start);
                }
                if(number(end) && !"".equals(end)) {
                    endInt = Integer.valueOf(end);
                }
                // With "1~10", v "10" passes. "~10" means v <= 10 and "5~" means v >= 5. A
                // non-numeric bound counts as 0, so "~" alone means v <= 0.
                if(!"".equals(start) && !"".equals(end)){
                    if(vInt >= startInt && vInt <= endInt ){
                        return  true;
                    }
                    return  false;
                }else if( "".equals(start) ){
                    if( vInt <= endInt){
                        return true;
                    }
                    return  false;
                }else if( "".equals(end) ){
                    if( vInt >= startInt){
                        return true;
                    }
                    return  false;
                }
            }
            return  false;
        }
        return true;
    }

    /**
     * Counts the comma-separated items in v: "a,b,c" is 3, and "a,b," is 2 because split drops
     * trailing empties. "2" requires exactly 2 items and "1~3" is inclusive. The open forms are
     * strict here: "~3" means fewer than 3 and "2~" more than 2.
     */
    public static boolean checked(String v ,String param){
        if(v != null && !"".equals(v)){
            param = param == null ? "" : param;
            param = param.split(",")[0];
            String[] params = param.split("~", -1);
            v = v == null ? "" : v;
            int item = v.split(",").length;
            if(params.length == 1){
                // v is already known to be non-empty here, so an empty parameter always gives
                // true.
                if ("".equals(param)){
                    if (  v.length() >0){
                        return true;
                    }
                    return  false;
                }
                Integer pInt = 0;
                if(number(param)){
                    pInt = Integer.valueOf(param);
                }
                if(item == pInt){
                    return  true;
                }
                return  false;
            }else if(params.length == 2){
                String start = params[0].trim();
                String end = params[1].trim();
                Integer startInt = 0;
                Integer endInt = 0;
                if(number(start) && !"".equals(start)){
                    startInt = Integer.valueOf(start);
                }
                if(number(end) && !"".equals(end)) {
                    endInt = Integer.valueOf(end);
                }
                if(!"".equals(start) && !"".equals(end)){
                    if(  item >= startInt && item <= endInt ){
                        return  true;
                    }
                    return  false;
                }else if( "".equals(start) ){
                    if( item < endInt){
                        return true;
                    }
                    return  false;
                }else if( "".equals(end) ){
                    if( item > startInt){
                        return true;
                    }
                    return  false;
                }
            }
            return  false;
        }
        return true;
    }

    /**
     * Key "+" accepts positive integers, "-" negatives, "+0" zero or positive, "-0" zero or
     * negative, and any other key any integer.
     */
    public static boolean integer(Object v ,String param){
        // Null becomes the text "null", which fails every pattern, so null is rejected while ""
        // passes.
        String val = String.valueOf(v);
        if(val != null && !"".equals(val)) {
            param = param == null ? "" : param;
            String z = "0|";
            String p = "[1-9]\\d*";
            String key = param.split(",")[0];
            key = key.trim();
            String re;
            if("+".equals(key)){
                re = p;
            }else if("-".equals(key)){
                re = "-"+p;
            }else if ("+0".equals(key)){
                re = z+p;
            }else if("-0".equals(key)){
                re = z+"-"+p;
            }else{
                re = z+"-?"+p;
            }
            // Key "-0" builds ^(?:0|-[1-9]\d*)$, which accepts "0" and "-12" but not "12"; leading
            // zeros such as "007" fail in every mode.
            re = "^(?:"+re+")$";
            return matches(val,re);
        }
        return  true;
    }

    /**
     * list must be non-null.
     */
    public  static int size(List list){
        return list.size();
    }

    /**
     * Counts raw v.length() without trimming. "3~8" is inclusive, "~8" means at most 8, "5~" at
     * least 5 and "5" exactly 5. length("abcd","3~8") is true. An empty key means a required
     * length of 0, so non-empty v fails.
     */
    public static boolean length(String v, String param) {
        if(v != null && !"".equals(v)){
            param = param == null ? "" : param;
            String key = param.split(",")[0];
            key = key.trim();
            // The -1 limit keeps an empty end, as in range.
            String[] keys = key.split("~", -1);
            int len = v.length();
            if(keys.length == 2){
                String start = keys[0].trim();
                String end = keys[1].trim();
                int startInt = 0;
                int endInt = 0;
                if(number(start) && !"".equals(start)){
                    startInt = Integer.valueOf(start);
                }
                if(number(end)  && !"".equals(end)) {
                    endInt = Integer.valueOf(end);
                }
                if(!"".equals(start) && !"".equals(end)){
                    if(  len >= startInt && len <= endInt ){
                        return  true;
                    }
                    return  false;
                }else if( "".equals(start) ){
                    if( len <= endInt){
                        return true;
                    }
                    return  false;
                }else if( "".equals(end) ){
                    if( len >= startInt){
                        return true;
                    }
                    return  false;
                }
            }else if(keys.length == 1){
                String start = key.trim();
                int startInt = 0;
                if(number(start)  && !"".equals(start)){
                    startInt = Integer.valueOf(start);
                }
                if(len == startInt){
                    return  true;
                }
                return  false;
            }
            return  false;
        }
        return true;
    }

    //是否数字
    public  static boolean number(Object v ){
        String val = String.valueOf(v);
        if(val != null && !"".equals(val)){
            return  matches(val,"^(-?\\d+)(\\.\\d+)?$");
        }
        return  true;
    }

    //是否日期
    public  static boolean isDate(String v){
        // Checks the shape only, so "2014-13-40" passes; checkDate does the calendar check.
        if(v != null && !"".equals(v)){
            String regex = "^\\d{4}-\\d{1,2}-\\d{1,2}$";
            return matches(v,regex);
        }
        return true;
    }

    //是否年月
    public static  boolean isYearmonth(String v){
        // Four-digit year and a one- or two-digit month, not range-checked; "2014-3" passes.
        if(v != null && !"".equals(v)){
            String regex = "^\\d{4}-\\d{1,2}$";
            return matches(v,regex);
        }
        return true;
    }

    //是否日期时间
    public static boolean isDatetime(String v){
        if(v != null && !"".equals(v)){
            // Exactly one whitespace, hour 0-23 with optional leading zero, minutes 0-59 and
            // optional seconds; "2014-3-10 12:00" passes, "2014-3-10 24:00" fails.
            String regex = "^\\d{4}-\\d{1,2}-\\d{1,2}\\s{1}(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])(:([0-5]?[0-9]))?$";
            return matches(v,regex);
        }
        return true;
    }

    //是否日期或日期时间
    public static boolean isDateAll(Object v){
        // A Date object always passes; text must have the date or the date-time shape. Null or ""
        // passes, as with isDate.
        if(v == null || v instanceof Date){
            return true;
        }
        // Any other object is tested by its text, so a Long fails both shapes.
        String val = String.valueOf(v);
        return isDate(val) || isDatetime(val);
    }

    //检查日期数据包括时间
    public static  boolean  checkDate(String v,String format){
        // Parses, formats back and requires the exact same text. A lenient parse of "2016-02-30"
        // with "yyyy-MM-dd" rolls into March, and "2016-2-14" formats as "2016-02-14", so both
        // give false. An invalid pattern throws IllegalArgumentException before the try and is not
        // caught.
        if(StringUtils.isEmpty(v)){
            return true;
        }
        DateFormat formatter = new SimpleDateFormat(format);
        try {
            /* 抛出ParseException,如果v = 2016-02-14 01:51:12  format = 2016-02-14 01:51  会误判为true*/
            Date date = formatter.parse(v);
            /* 做二次比较，出错返回false*/
            if ( v.equals(formatter.format(date))){
                return  true;
            }
            return  false;
        }catch (Exception e){
            return  false;
        }
    }

    /**
     * 得到Base64文件的md5值
     * @param base64File base64文件字符串
     * @return md5值
     */
    public static  String  getBase64FileMD5(String base64File){
        byte[] secretBytes = null;
        try {
            // Hashes the decoded bytes, not the Base64 text.
            secretBytes = MessageDigest.getInstance("md5").digest(Base64.decodeBase64(base64File));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("error happens", e);
        }
        // BigInteger drops leading zero digits, so the result can be shorter than 32 characters.
        return new BigInteger(1, secretBytes).toString(16).toUpperCase();
    }

    /**
     * 得到File的md5值
     * @param fileByte 字节文件
     * @return 得到byte[]的md5值
     */
    public static  String  getByteFileMD5(byte[] fileByte){
        byte[] secretBytes = null;
        try {
            // Same as getBase64FileMD5 but on raw bytes; fileByte must be non-null.
            secretBytes = MessageDigest.getInstance("md5").digest(fileByte);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("error happens", e);
        }
        return new BigInteger(1, secretBytes).toString(16).toUpperCase();
    }

    /**
     * 得到文件的md5值
     * @param file 文件
     * @return  得到文件的md5值
     */
    public static String getFileMD5(File file) {
        FileInputStream input = null;
        DigestInputStream dis = null;
        MessageDigest digest = null;
        try {
            input = new FileInputStream(file);
            digest = MessageDigest.getInstance("MD5");
            // DigestInputStream feeds every byte it reads into the digest, so the read loop below
            // only has to drain the file in 2 MB chunks.
            dis = new DigestInputStream(input, digest);
            byte[] buffer = new byte[1024 * 1024 * 2];
            int n = 0;
            while (-1 != (n = dis.read(buffer))) {
            }
            // 关闭通道
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(dis);
        } catch (Exception e) {
            // A missing file or read error is rethrown unchecked.
            throw new RuntimeException("error happens", e);
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(dis);
        }
        // Hex.encodeHex keeps leading zeros, giving 32 upper-case hex characters.
        return new String(Hex.encodeHex(dis.getMessageDigest().digest())).toUpperCase();
    }

    /**
     * 将文件转换为Base64格式的字符串
     * @param path 待转换的文件路径
     * @return 经过Base64编码的文件字符串
     * @throws Exception
     */
    public static String encodeBase64File(String path) throws Exception {
        byte[] buffer = FileUtils.readFileToByteArray(new File(path));
        // Reads the whole file into memory and uses the URL-safe alphabet ('-' and '_') with no
        // padding or line breaks; decodeBase64 accepts that alphabet, so getBase64FileMD5 can take
        // this output.
        return Base64.encodeBase64URLSafeString(buffer);
    }

    //浮点型数据
    public  static boolean floatNumber(Object v ,String param){
        String n = String.valueOf(v);
        String[] paramString = param.split(",");

        if(paramString.length < 2){
            return  false;
        }
        //不允许超过长度
        if( charlength(n) > Integer.valueOf(paramString[0])){
            return  false;
        }
        // The second part is spliced into the quantifier, so "5,1" yields \d{0,1}.
        return  matches(n,"^(-?\\d+)(-?\\.\\d{0,"+paramString[1]+"})?$");
    }

    //正整数
    public  static boolean maxLenNumber(Object v , int max){
        String n = String.valueOf(v);
        //不允许超过长度
        if( charlength(n) > max){
            return  false;
        }
        return  matches(n,"^\\d+$");
    }

    //正整数
    public  static boolean fixedNumber(Object v ,int max){
        String n = String.valueOf(v);
        //长度必须相等
        if( charlength(n) != max){
            return  false;
        }
        return  matches(n,"^\\d+$");
    }

    /**
     * Prints sample results to standard output and has no effect on the rest of the class.
     */
    public static void main(String[] args) {
        System.out.println(Ognl.matches("demo@mail.example","^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"));
        System.out.println(Ognl.matches("demo@mail.example","^(-?\\d+)(\\.\\d+)?$"));
        System.out.println("--");
        System.out.println(Ognl.matches("aaa","^(-?\\d+)(\\.\\d+)?$"));
        Map parameters = new HashMap();
        parameters.put("value" , "abc");
        parameters.put("param" , "abc");
        String rule ="@Ognl@match(value,param)";
        String matchStr = "sss.ssdfds.";
        System.out.println(Ognl.matches(matchStr,matchStr+"*"));//true
        System.out.println(Ognl.matches("2014-3-10 12:00","^\\d{4}-\\d{1,2}-\\d{1,2}\\s{1}(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])(:([0-5]?[0-9]))?$"));
        System.out.println(Ognl.matches("ssss1_____ss","^[a-zA-Z][a-zA-Z0-9_]*$"));
        System.out.println(Ognl.matches("CHar(1)","^(?i:varchar|char|nvarchar)[(]\\d+[)]$"));
        System.out.println(Ognl.matches("CHar(1)","^(?i:varchar|char|nvarchar)[(]\\d+[)]$"));
        String path = "C:\\Users\\Administrator\\Desktop\\b.pdf";
        String rex = "^C:/Users/Administrator/Desktop/[\\w\\W]*.pdf$";
        System.out.println(Ognl.matches(path,rex));
        System.out.println(Ognl.floatNumber("-11.2","5,1"));
        System.out.println(Ognl.maxLenNumber("-11222",5));
        System.out.println(Ognl.fixedNumber("-11",3));
    }
}
