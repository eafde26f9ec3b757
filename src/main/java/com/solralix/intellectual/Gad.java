/*
 * Holds a text record made of sections written "[header]...{header}", each holding entries written
 * "[title=value]", and edits it by string search over gadValue. Every lookup uses the first
 * "[header]" and first "{header}" in the text and the first matching entry between them. Inserts
 * go right after the section's opening tag, so the newest entry comes first. Lists are sections
 * whose entries are named title plus index, with a "list" entry holding the highest index.
 */
package com.solralix.intellectual;

import java.util.ArrayList;
import java.util.List;

public class Gad{

    String gadValue="";
    boolean islist = false;
    int listno = 0;

    public Gad(String gad){

        this.gadValue = gad;

    }
    public String getDat()
    {

        return gadValue;

    }
    /**
     * For "[file][path=/a/b.mp4][size=10]{file}", getDataAt("size","file") cuts the section
     * "[file][path=/a/b.mp4][size=10]". It then cuts "[size=10" up to the next "]" and strips the
     * prefix, giving "10". A missing section returns "", and a missing title returns "".
     */
    public String getDataAt(String title,String header){

        String string = gadValue;
        String result = "";
        try{
            result = string.substring(string.indexOf("["+header+"]"),string.indexOf("{"+header+"}"));
        }catch (Exception e){
            return result;
        }

        try{
            int ret = result.indexOf("["+title+"=");
            if(ret>-1){
                result = result.substring(ret,result.indexOf("]",ret));
            }else{
                return "";
            }
        }catch (Exception e){
            return result;
        }

        try{
            result = result.replace("["+title+"=","");
            result = result.replace("]","");
        }catch (Exception e){}
        return result;
    }

    /**
     * Replaces the text between "[title=" and the next "]", and only when that entry starts before
     * "{header}". On "[file][size=10]{file}", setDataAt("20","size","file") keeps text up to index
     * 6+4+2=12 ("[file][size="), adds "20", and resumes at "]", giving "[file][size=20]{file}".
     * Returns 1 on change, 0 otherwise.
     */
    public int setDataAt(String data,String title,String header){

        String result = "";
        String string = gadValue;
        try{

            int startPoint = string.indexOf("["+header+"]");
            int end = string.indexOf("{"+header+"}");
            int startPoint2 = string.indexOf("["+title+"=",startPoint);
            int end2 = string.indexOf("]",startPoint2);

            if(startPoint>-1 && startPoint2>-1 && startPoint2<end){
                result = string.substring(0,(startPoint2+title.length()+2));
                result += data;
                result += string.substring(end2);
                gadValue = result;
                return 1;
            }else{
                return 0;
            }

        }catch (Exception e){
            return 0;
        }

    }
    /**
     * Puts the new entry right after "[header]", so it is found before any older entry with the
     * same title. Returns 0 if the section is missing.
     */
    public int addTitle(String data,String title,String header){

        String result = "";
        String string = gadValue;
        try{
            int startPoint = string.indexOf("["+header+"]");

            if(startPoint>-1){
                result = string.substring(0,startPoint+header.length()+2);
                result += "["+title+"="+data+"]";
                result += string.substring(startPoint+header.length()+2,string.length());
                gadValue = result;
                return 1;
            }else{
                return 0;
            }
        }catch (Exception e){
            return 0;
        }
    }
    /**
     * Appends an empty section at the end, even if one with that name already exists.
     */
    public void addHead(String head){

        String string = gadValue;
        string += "["+head+"]";
        string += "{"+head+"}";
        gadValue = string;

    }
    /**
     * Returns the entry's offset inside the section, which is positive when found because
     * "[header]" comes first. Returns -1 when the entry is absent, and 0 when the section is
     * missing or has no closing tag.
     */
    public int checkTitleExists(String title,String header){

        String result = "";
        String string = gadValue;
        try{
            int startPoint = string.indexOf("["+header+"]");
            int end = string.indexOf("{"+header+"}");
            if(startPoint>-1){
                result = string.substring(startPoint,end);
                return result.indexOf("["+title+"=");
            }
        }catch (Exception e){
            return 0;
        }
        return 0;
    }
    public int checkHeadExists(String header){

        String string = gadValue;
        int startPoint = string.indexOf("["+header+"]");
        if(startPoint>-1){
            return 1;
        }else{
            return 0;
        }

    }

    /**
     * Collects the non-empty values of title0 through titleN in index order, where N is the
     * section's "list" value. A section without "list" makes parseInt throw.
     */
    public String[] getAll(String dataTitle,String dataHead)
    {



        List<String> values = new ArrayList<String>();

        int no = Integer.parseInt(getDataAt("list",dataHead));

        for(int i=0;i<=no;i++)
        {

            String dat = getDataAt(dataTitle+String.valueOf(i),dataHead);

            if(!dat.isEmpty())
            {

                values.add(dat);

            }

        }

        String[] result = new String[values.size()];

        for(int i=0;i<values.size();i++)
        {

            result[i] =  values.get(i);

        }

        return result;
    }

    public boolean isList(){

        return islist;

    }
    /**
     * Appends a new section whose only entry is the counter "[list=0]".
     */
    public void createList(String head)
    {

        String string = gadValue;
        string += "["+head+"]"+"[list=0]";
        string += "{"+head+"}";

        gadValue = string;

    }
    /**
     * Entries are named title plus index, for example "item3". The section's stored "list" counter
     * is raised to the highest index added.
     */
    public void addToList(String data,String title,String header,int listno)
    {

        // Adding the same index twice leaves two entries, and getDataAt returns the newer one. For
        // example, on "[h][list=0]{h}", adding "x" as item3 gives "[h][item3=x][list=0]{h}" and
        // then sets list to 3.
        String result = "";
        String string = gadValue;
        try{
            int startPoint = string.indexOf("["+header+"]");

            if(startPoint>-1)
            {
                result = string.substring(0,startPoint+header.length()+2);
                result += "["+title+String.valueOf(listno)+"="+data+"]";
                result += string.substring(startPoint+header.length()+2,string.length());
                gadValue = result;

                // Keep the list counter at the highest index added
                if(listno>Integer.parseInt(getDataAt("list",header))){

                    this.listno = listno;
                    setDataAt(String.valueOf(listno),"list",header);

                }


            }
        }catch (Exception e){}

    }
    /**
     * Works like setDataAt on the entry named title plus index. For example, title "item" with
     * index 2 edits "[item2=...]".
     */
    public int setDataAtIndex(String data,String title,String header,int index){

        String result = "";
        String string = gadValue;
        title += String.valueOf(index);
        try{

            int startPoint = string.indexOf("["+header+"]");
            int end = string.indexOf("{"+header+"}");
            int startPoint2 = string.indexOf("["+title+"=",startPoint);
            int end2 = string.indexOf("]",startPoint2);

            if(startPoint>-1 && startPoint2>-1 && startPoint2<end){
                result = string.substring(0,(startPoint2+title.length()+2));
                result += data;
                result += string.substring(end2);
                gadValue = result;
                return 1;
            }else{
                return 0;
            }

        }catch (Exception e){
            return 0;
        }

    }

    public static void fri(int num){}

}
