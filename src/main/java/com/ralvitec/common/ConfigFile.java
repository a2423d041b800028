/*
 * Holds the login account and password in two static fields and moves them to and from the config
 * file. readDefaultConfig reads the whole file into one string and parses it with MyXml. It takes
 * the first and second column of each line element under each JlhsApp root. writeDefaultConfig
 * overwrites the file with the current field values, so callers set the fields before calling it.
 */
package com.ralvitec.common;

import com.ralvitec.packet.MyXml;
import com.ralvitec.packet.Transaction;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Login settings in JlhsApp.savePath + "JlhsApp.cfg", in the layout of the other .cfg files:
 * <JlhsApp><line><column>account</column><column>password</column></line></JlhsApp>
 */
public class ConfigFile {
    /**
     * Both stay empty strings until readDefaultConfig finds a file. MainActivity reads userAccount
     * to prefill the login form.
     */
    public static String userAccount = "";
    public static String userPwd = "";

    /** A missing or unreadable file keeps the current values. */
    public static void readDefaultConfig() {
        StringBuilder xmlStrBuff = new StringBuilder(1024);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(JlhsApp.savePath + "JlhsApp.cfg"));
            String sLine;
            while ((sLine = br.readLine()) != null) {
                // readLine drops the line breaks, so the lines are joined directly.
                // writeDefaultConfig writes the whole document on one line anyway.
                xmlStrBuff.append(sLine);
            }
        } catch (IOException e) {
            // If the file is missing or unreadable, the method returns before parsing and the
            // fields keep their values. The finally block still closes the reader.
            return;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e1) {
                }
            }
        }

        ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
        // Only a result of 0 is used. On any other result the fields are left unchanged, and
        // freeMyXml below still runs.
        if (MyXml.parseMyXmlUtf(xmlStrBuff.toString().getBytes(), rootList) == 0) {
            for (int i = 0; i < rootList.size(); i++) {
                MyXml.MyXmlElement root = rootList.get(i);
                if (root.name.str.equals("JlhsApp") && root.childList != null) {
                    for (int j = 0; j < root.childList.size(); j++) {
                        MyXml.MyXmlElement line = root.childList.get(j);
                        if (line.name.str.equals("line") && line.childList != null) {
                            // seq counts only column children, so other elements do not change
                            // which value is the account and which is the password. A third column
                            // is ignored. With several line elements, the last one wins.
                            int seq = 0;
                            for (int k = 0; k < line.childList.size(); k++) {
                                MyXml.MyXmlElement column = line.childList.get(k);
                                if (column.name.str.equals("column")) {
                                    if (seq == 0)
                                        userAccount = column.value.str;
                                    else if (seq == 1)
                                        userPwd = column.value.str;
                                    seq++;
                                }
                            }
                        }
                    }
                }
            }
        }
        MyXml.freeMyXml(rootList);
    }

    public static void writeDefaultConfig() {
        // Both values are escaped so that characters such as < or & do not break the element
        // layout the reader expects.
        String xml = "<JlhsApp><line>"
                + "<column>" + Transaction.escapeXmlText(userAccount) + "</column>"
                + "<column>" + Transaction.escapeXmlText(userPwd) + "</column>"
                + "</line></JlhsApp>";
        FileWriter myFile = null;
        try {
            // The false argument truncates the file instead of appending to it.
            myFile = new FileWriter(JlhsApp.savePath + "JlhsApp.cfg", false);
            myFile.write(xml);
        } catch (IOException e) {
            // A write failure is only printed, and the caller gets no result.
            e.printStackTrace();
        } finally {
            if (myFile != null) {
                try {
                    myFile.close();
                } catch (Exception e1) {
                }
            }
        }
    }
}
