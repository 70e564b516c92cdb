/*
 * Loads a rule XML file into four lists of ReplacementElement records that callers read back
 * through the getters. parseXML first resets every list, then parses the file with DOM and passes
 * the NodeList for each of three tag names to a builder. Each builder copies the text of known
 * child tags into the matching record fields. The fourth list is built from Constants.stubsArray,
 * not from the XML, and only after the three XML lists have been built. Getters return empty lists
 * until parseXML has run.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

import com.ca.dxapm.sdk.gradle.plugin.constants.Constants
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Holds the parse result as state, so one instance reflects only its most recent parseXML call.
 */
class XmlParser {
    /**
     * These vars have the read-only List type, so each += builds a new list and reassigns the
     * field; a list already handed out by a getter is never changed by later parsing.
     */
    private var classReplaceData: List<ReplacementElement> = ArrayList()
    private var methodReplaceData: List<ReplacementElement> = ArrayList()
    private var regexReplaceData: List<ReplacementElement> = ArrayList()
    private var specialReplaceData: List<ReplacementElement> = ArrayList()


    /**
     * Tag and attribute names looked up in the XML; renaming one here changes which elements are
     * read.
     */
    private val CLASS_REPLACEMENT_NODE = "classReplacement"
    private val METHOD_REPLACEMENT_NODE = "methodReplacement"
    private val REGEX_REPLACEMENT_NODE = "regexReplacement"
    private val SPECIAL_REPLACEMENT_NODE = "specialReplacement"
    private val XML_NODE_OWNER_FROM = "ownerFrom"
    private val XML_NODE_OWNER_TO = "ownerTo"
    private val XML_NODE_DESC_FROM = "descFrom"
    private val XML_NODE_DESC_TO = "descTo"
    private val XML_NODE_FROM = "from"
    private val XML_NODE_TO = "to"
    private val XML_NODE_FILE = "file"
    private val XML_NODE_MATCHER = "matcher"
    private val XML_NODE_WRAPPER_METHOD = "wrapperMethod"
    private val XML_ATTRIBUTE_TARGETFILE = "targetFile"
    private val XML_NODE_SKIP_FILE = "skipFile"
    private val XML_NODE_INSERT_AFTER = "insertAfter"
    private val XML_NODE_INSERT_WHAT = "insertWhat"
    private val XML_NODE_METHODTYPE_FROM = "methodFrom"
    private val XML_NODE_METHODTYPE_TO = "methodTo"

    private val XML_NODE_PATTERN  = "pattern"

    /**
     * Drops all previous results; parseXML calls it first, so a failed or empty parse leaves empty
     * lists rather than stale ones.
     */
    fun initialize(){
        classReplaceData = ArrayList()
        methodReplaceData = ArrayList()
        regexReplaceData = ArrayList()
        specialReplaceData = ArrayList()
    }

    fun parseXML(smaliReplacementXMLFile: String): Boolean {
        initialize()
        // An empty path returns false with all lists already cleared.
        if(smaliReplacementXMLFile.length == 0)
            return false
        try {
            val file = File(smaliReplacementXMLFile)
            // A missing file also returns false before any parsing is attempted.
            if (!file.exists())
                return false

            val dbFactory = DocumentBuilderFactory.newInstance()
            // Do not resolve external entities while parsing
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            // Entity references are also kept as nodes instead of being expanded.
            dbFactory.isExpandEntityReferences = false
            val dBuilder = dbFactory.newDocumentBuilder()
            val doc = dBuilder.parse(file)

            // Merges adjacent text nodes so textContent reads below see whole values.
            doc.documentElement.normalize()

            // getElementsByTagName matches at any depth in document order, so nested rule elements
            // are collected too.
            val classReplacementList = doc.getElementsByTagName(CLASS_REPLACEMENT_NODE)
            val methodReplacementList = doc.getElementsByTagName(METHOD_REPLACEMENT_NODE)
            val regexReplacementList = doc.getElementsByTagName(REGEX_REPLACEMENT_NODE)

            // Method rules are built first, then class, regex and special ones; each fills its own
            // list, so this order affects no contents.
            setMethodReplacementList(methodReplacementList)
            setClassReplacementList(classReplacementList)
            setRegExReplacementList(regexReplacementList)
            // Runs inside the try, so an exception from parsing or an earlier builder means the
            // special list stays empty.
            setSpecialReplaceList()

        }catch (e: Exception){
            // Any parse or builder exception is logged here and not rethrown.
            Logger.print("Exception parsing xml: class and method nodes ${e.message}")
            e.printStackTrace()
        }

        // Reached whenever the file exists, so true does not mean every rule was read.
        return true
    }

    /**
     * Builds one regex rule per element: the id attribute becomes replaceFrom, and the text of
     * each pattern descendant is appended in document order. Regex rules have no from or to child
     * tags.
     */
    fun setRegExReplacementList(regexReplacementList:NodeList){
        for (temp in 0 until  regexReplacementList.length){
            val nNode = regexReplacementList.item(temp)
            if (nNode.nodeType == Node.ELEMENT_NODE) {
                val eElement = nNode as Element
                val replace = ReplacementElement()
                replace.type = REGEX_REPLACEMENT_NODE
                replace.replaceFrom = eElement.getAttribute("id")

                // With no pattern descendants, the patterns field keeps whatever default
                // ReplacementElement gives it.
                val patternList = eElement.getElementsByTagName(XML_NODE_PATTERN)
                for(i in 0 until patternList.length){
                    val patternNode = patternList.item(i)
                    if(patternNode.nodeType == Node.ELEMENT_NODE){
                        replace.patterns += patternNode.textContent
                    }
                }

                // A missing child makes item(0) return null, so textContent throws and the field
                // keeps its default; each optional tag has its own try for that reason.
                try {
                    val ownerTo = eElement.getElementsByTagName(XML_NODE_OWNER_TO).item(0).textContent
                    replace.ownerTo = ownerTo
                }catch (e: Exception){

                }
                try {
                    val matcher = eElement.getElementsByTagName(XML_NODE_MATCHER).item(0).textContent
                    replace.matcher = matcher
                }catch (e: Exception){

                }

                regexReplaceData += replace
            }
        }
    }

    /**
     * Builds one class rule per element from optional child tags; when a tag appears more than
     * once, only the first in document order is used.
     */
    fun setClassReplacementList(classReplacementList: NodeList){
        for (temp in 0 until  classReplacementList.length){
            val nNode = classReplacementList.item(temp)
            if (nNode.nodeType == Node.ELEMENT_NODE) {
                val eElement = nNode as Element
                val replace = ReplacementElement()
                replace.type = CLASS_REPLACEMENT_NODE
                // The id is a fallback: DOM returns an empty string when the attribute is absent,
                // and a from child below overwrites it.
                replace.replaceFrom = eElement.getAttribute("id")
                try {
                    // For example, an element with id="a" and a from child with text "b" ends with
                    // replaceFrom "b"; without a from child it keeps "a".
                    val replaceFrom= eElement.getElementsByTagName(XML_NODE_FROM).item(0).textContent
                    replace.replaceFrom = replaceFrom
                }catch (e: Exception){

                }
                try {
                    val replaceTo = eElement.getElementsByTagName(XML_NODE_TO).item(0).textContent
                    replace.replaceTo = replaceTo

                }catch ( e: Exception){

                }
                try {
                    val skipFiles= eElement.getElementsByTagName(XML_NODE_SKIP_FILE).item(0).textContent
                    replace.skipFiles = skipFiles
                }catch (e: Exception){

                }
                try{
                    val insertAfter= eElement.getElementsByTagName(XML_NODE_INSERT_AFTER).item(0).textContent
                    replace.insertAfter = insertAfter
                }catch (e: Exception){

                }
                try{
                    val insertWhat= eElement.getElementsByTagName(XML_NODE_INSERT_WHAT).item(0).textContent
                    replace.insertWhat = insertWhat
                }catch (e: Exception){

                }
                try {
                    val methodFrom= eElement.getElementsByTagName(XML_NODE_METHODTYPE_FROM).item(0).textContent
                    replace.methodFrom = methodFrom
                }catch (e: Exception){

                }

                try {
                    val methodTo= eElement.getElementsByTagName(XML_NODE_METHODTYPE_TO).item(0).textContent
                    replace.methodTo = methodTo
                }catch (e: Exception){

                }

                classReplaceData += replace
            }
        }
    }
    /**
     * Builds one method rule per element in the same way as class rules, but also reads owner and
     * descriptor pairs; it does not read insertAfter or insertWhat.
     */
    fun setMethodReplacementList(methodReplacementList: NodeList){
        for (temp in 0 until  methodReplacementList.length){
            val nNode = methodReplacementList.item(temp)
            if (nNode.nodeType == Node.ELEMENT_NODE) {
                val eElement = nNode as Element
                val replace = ReplacementElement()
                replace.type = METHOD_REPLACEMENT_NODE
                // Same id-then-from fallback as for class rules.
                replace.replaceFrom = eElement.getAttribute("id")
                try {
                    val replaceFrom = eElement.getElementsByTagName(XML_NODE_FROM).item(0).textContent
                    replace.replaceFrom = replaceFrom
                }catch (e: Exception){

                }
                try {
                    val replaceTo = eElement.getElementsByTagName(XML_NODE_TO).item(0).textContent
                    replace.replaceTo = replaceTo

                }catch ( e: Exception){

                }
                try {
                    val ownerFrom = eElement.getElementsByTagName(XML_NODE_OWNER_FROM).item(0).textContent
                    replace.ownerFrom = ownerFrom
                }catch (e: Exception){

                }
                try {
                    val ownerTo = eElement.getElementsByTagName(XML_NODE_OWNER_TO).item(0).textContent
                    replace.ownerTo = ownerTo
                }catch (e: Exception){

                }
                try {
                    val descFrom = eElement.getElementsByTagName(XML_NODE_DESC_FROM).item(0).textContent
                    replace.descFrom = descFrom
                }catch (e: Exception){

                }
                try {
                    val descTo = eElement.getElementsByTagName(XML_NODE_DESC_TO).item(0).textContent
                    replace.descTo = descTo
                }catch (e: Exception){

                }
                try {
                    val methodFrom = eElement.getElementsByTagName(XML_NODE_METHODTYPE_FROM).item(0).textContent
                    replace.methodFrom = methodFrom
                }catch (e: Exception){

                }

                try {
                    val methodTo = eElement.getElementsByTagName(XML_NODE_METHODTYPE_TO).item(0).textContent
                    replace.methodTo = methodTo
                }catch (e: Exception){

                }
                try {
                    val skipFiles = eElement.getElementsByTagName(XML_NODE_SKIP_FILE).item(0).textContent
                    replace.skipFiles = skipFiles
                }catch (e: Exception){

                }

                methodReplaceData += replace
            }
        }
    }
    /**
     * Turns each stub entry into a special rule whose pattern and replaceFrom are the stub name
     * and whose replaceTo is the class.
     */
    fun setSpecialReplaceList(){
        // Each stub entry has the form "stubName,forClass,forFramework"
        Constants.stubsArray.forEach { iStub: String ->
            val values = iStub.split(",")
            // Kotlin split keeps trailing empty parts, so "A,B," yields three parts and
            // forFramework is empty; an entry with fewer than two commas throws
            // IndexOutOfBoundsException, which parseXML catches.
            val stubName = values[0]
            val forClass = values[1]
            var forFramework = values[2]

            // Entries with an empty stub name or an empty class are skipped.
            if (stubName.isNotEmpty()) {
                if (forClass.isNotEmpty()) {
                    val replace = ReplacementElement()
                    replace.type = SPECIAL_REPLACEMENT_NODE

                    // Any non-empty framework value is collapsed to "istub": "A,B,x" gives
                    // replaceFor "istub", while "A,B," gives replaceFor "".
                    if (forFramework.isNotEmpty()) {
                        forFramework = "istub"
                    }

                    replace.replaceFor = forFramework
                    replace.patterns += stubName
                    replace.replaceFrom = stubName
                    replace.replaceTo = forClass
                    replace.file = "com/ca/android/app"
                    specialReplaceData += replace
                }
            }
        }
    }
    /**
     * These getters return the list built by the latest parseXML call, or an empty list before the
     * first call.
     */
    fun getClassReplacementList(): List<ReplacementElement>{
        return classReplaceData
    }
    fun getMethodReplacementList(): List<ReplacementElement>{
        return methodReplaceData
    }
    fun getRegExReplacementList(): List<ReplacementElement>{
        return regexReplaceData
    }
    fun getSpecialReplacementList(): List<ReplacementElement> {
        return specialReplaceData
    }
}
