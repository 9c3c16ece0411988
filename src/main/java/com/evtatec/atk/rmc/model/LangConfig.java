/*
 * Reads a <lang>.lang text file from a given directory and turns it into a list of resource
 * directories and a list of recognition modes. The constructor feeds each line to parseLangLine, a
 * state machine held in _currentTag. That state machine waits for Language-Name, collects
 * AddResDir lines until a blank line, then repeatedly waits for a Name: header and gathers that
 * mode's lines until the next blank line. FillLangMode converts each finished mode's raw string
 * attributes into typed fields, and the mode is appended to modeList. A missing file only logs a
 * warning and leaves both lists empty.
 */
package com.evtatec.atk.rmc.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class LangConfig {

	private final static String TAG = LangConfig.class.getSimpleName();
	
	/**
	 * Parser states: the flow runs NONE, then DIR, then alternates between ROOT and MODE, and it
	 * never returns to NONE or DIR.
	 */
	private final static int LANG_TAG_NONE = 0;
	private final static int LANG_TAG_ROOT = 1;
	private final static int LANG_TAG_MODE = 2;
	private final static int LANG_TAG_DIR = 3;
	
	private String langName = null;
	/**
	 * Modes are kept in file order; resDirList holds the AddResDir entries, which every mode
	 * shares through LangMode.resourceDirectoryList.
	 */
	private final LinkedList<LangMode> modeList = new LinkedList<LangMode>();
	private final ArrayList<IResource> resDirList = new ArrayList<IResource>();

	
	public static final int CANDIDATE_CHAR = 1;
	public static final int CANDIDATE_WORD = 2;

	public static final String LANG_EXTENSION = ".lang";
	
	protected static final String LANG_FORMAT_VERSION_1_0 = "1.0";
	protected static final String LANG_FORMAT_ORIENTATION_RTL = "RTL";
	
	/**
	 * Attribute keys exactly as they appear as the first token of a mode line, trailing colon
	 * included, so they can be looked up directly in a mode's attr table.
	 */
	protected static final String _langAttrModeBaseLine = "baseline_ratio:";
	protected static final String _langAttrModeMidLine = "midline_ratio:";
	protected static final String _langAttrModeBoxNbPort = "box_nb_portrait:";
	protected static final String _langAttrModeBoxNbLand = "box_nb_landscape:";
	protected static final String _langAttrModeCandidate = "Result-Item-Type:";
	protected static final String _langAttrModeUserLexicon = "Use-User-Dictionary:";
	protected static final String _langAttrModeSpeedQual = "SetSpeedQualityCompromise";
	protected static final String _langAttrModeSpeedMem = "SetSpeedMemoryCompromise";
	protected static final String _langAttrModeInkScroll = "ink_scroll:";
	protected static final String _langAttrModeDefaultMode = "default_mode:";

	protected static final String _langAttrModeSmartSpace = "smart_space:";
	protected static final String _langAttrModeShowMidLine = "mid_line:";
	protected static final String _langAttrModeFakeDot = "fake_dot:";
	protected static final String _langAttrModeDisableMLines = "disable_multiple_lines:";
	protected static final String _langAttrModeFullscreenDisableMLines = "fullscreen_disable_multiple_lines:";
	protected static final String _langAttrResCandType = "single_candidate";
	protected static final String _langAttrDoubleSizePunct = "double_size_punct:";
	protected static final String _langAttrModeOrientation = "orientation:";
	
	/**
	 * Line prefixes and markers that parseLangLine matches to switch state or to choose a
	 * special-case branch.
	 */
	protected static final String _langTagRoot_1_0		="Language-Version:";
	protected static final String _langTagRoot_1_1		="Format-Version:";
	protected static final String _langTagName 			= "Language-Name:";
	protected static final String _langTagMode   		= "Name:";
	protected static final String _langTagResource   	= "AddResource";
	protected static final String _langTagResourceDir   = "AddResDir";
	protected static final String _langTagInputType    	= "Input_Type:";
	protected static final String _langTagSpaceCandidate= "space_candidate:";

	private int _currentTag = LANG_TAG_NONE;
	/**
	 * The mode whose lines are currently being gathered; it is non-null only in the MODE state or
	 * when the file ends inside a mode block.
	 */
	private LangMode parsingLangMode = null;

	public
	LangConfig(String path, String lang) throws IOException
	{
		// Example: lang "en_US" looks for en_US.lang directly inside path.
		String langFilename = lang + LANG_EXTENSION;
		File lgFile= new File(path, langFilename );
		
		
		if (lgFile.exists() && lgFile.isFile()) {
		
			BufferedReader reader =
			 	new BufferedReader( 
			 		new FileReader(lgFile) 
			 	);
				
			String line = null;
			try {
				// Errors from readLine propagate to the caller as IOException after the finally
				// block closes the reader.
				while( null != (line = reader.readLine()))
				{	
					parseLangLine(line);
				}
		
				// Finishes a mode block that reaches the end of the file without a trailing blank
				// line; unlike the blank-line path, this path does not clear the mode's attr
				// table.
				if( this.parsingLangMode != null )
				{
					this.parsingLangMode.FillLangMode();
					this.modeList.add(this.parsingLangMode);
				}
			} finally {
				reader.close();
			}
		} else {
			Log.w(TAG, "Impossible to find .lang for " + lang);
		}
	}
	
	/**
	 * Raw key/value strings of one mode, keyed by the line's first token; as a Hashtable it
	 * accepts neither null keys nor null values.
	 */
	public class Attributes extends Hashtable<String, String> 
	{
		private static final long serialVersionUID = 1L;
	}
		
	
	/**
	 * One mode block: attr holds raw strings while parsing, and the typed fields keep their
	 * defaults until FillLangMode converts attr into them.
	 */
	public class LangMode 
	{
		public String refModeName		= null;
		public Attributes attr 		= null;//map<String,String>
		public Integer speedQualityCompromise = null;
		public Integer speedMemoryCompromise  = null;
		public boolean bDisableMultipleLine = false;
		public boolean isDefaultMode = false;
		public boolean bInkScroll = false;
		public ArrayList<IResource> resourceList = new ArrayList<IResource>();
		public ArrayList<String> spaceCandList = new ArrayList<String>();
		public ArrayList<String> inputTypeList = new ArrayList<String>();
		public float baselineRatio = 0.f;
		public float midlineRatio = 0.f;
		public int boxNbPort = 0;
		public int boxNbLand = 0;
		public int candidateMode = 0; // 0 unset, 1 Char, 2 Word
		public boolean bSmartSpace = false;
		public boolean bShowMidLine = false;
		public boolean bUserLexicon = false;
		public boolean bDoubleSizePunct = false;
		public boolean bUseFakeDot = false;
		public boolean bRTLOrientation = false;

		
		/**
		 * Full-screen counterpart of bDisableMultipleLine; every FillLangMode call resets it to
		 * false before reading its attribute.
		 */
		public boolean fs_bDisableMultipleLine = false;
		
		public 
		LangMode(String _name) 
		{
			refModeName = _name;
			attr = new Attributes();
		}
		
		/**
		 * Converts attr into typed fields. Most flags become true when the value is "1" or starts
		 * with T or t, such as "True". Flags are only ever set and never cleared, except
		 * fs_bDisableMultipleLine. Numbers go through Float.parseFloat or Integer.parseInt, so a
		 * malformed value throws NumberFormatException out of parsing.
		 */
		public void 
		FillLangMode()
		{ 
			String tempStr= null;
			
			// default_mode is stricter than the other flags: only the exact value "true" counts.
			if (null != (tempStr = attr.get(_langAttrModeDefaultMode)))
			{
				if (tempStr.equals("true"))
					this.isDefaultMode = true;
			}
			
			if (null != (tempStr = attr.get(_langAttrModeInkScroll)))
			{
				if (tempStr.equals("1") || tempStr.startsWith("T") || tempStr.startsWith("t"))
					bInkScroll = true;
			}
			
			// The midline ratio and both box counts are read only when a baseline ratio is
			// present; without baseline_ratio they stay zero.
			if (null != (tempStr = attr.get(_langAttrModeBaseLine)))
			{
				baselineRatio = Float.parseFloat(tempStr);
				
				if (null != (tempStr = attr.get(_langAttrModeMidLine)))
				{
					midlineRatio = Float.parseFloat(tempStr);
				}

				if (null != (tempStr = attr.get(_langAttrModeBoxNbPort)))
				{
					boxNbPort = Integer.parseInt(tempStr);
				}

				if (null != (tempStr = attr.get(_langAttrModeBoxNbLand)))
				{
					boxNbLand = Integer.parseInt(tempStr);
				}
			}
			
			// Example: "Word" gives CANDIDATE_WORD and "char" gives CANDIDATE_CHAR; any other
			// first letter leaves candidateMode at 0.
			if (null != (tempStr = attr.get(_langAttrModeCandidate)))
			{
				if (tempStr.startsWith("C") || tempStr.startsWith("c"))
					candidateMode = CANDIDATE_CHAR;
				if (tempStr.startsWith("W") || tempStr.startsWith("w"))
					candidateMode = CANDIDATE_WORD;
			}
			
			if (null != (tempStr = attr.get(_langAttrModeSmartSpace)))
			{
				if (tempStr.equals("1") || tempStr.startsWith("T") || tempStr.startsWith("t"))
					bSmartSpace = true;
			}
			
			if (null != (tempStr = attr.get(_langAttrModeShowMidLine)))
			{
				if (tempStr.equals("1") || tempStr.startsWith("T") || tempStr.startsWith("t"))
					bShowMidLine = true;
			}
			
			if (null != (tempStr = attr.get(_langAttrModeUserLexicon)))
			{
				if (tempStr.equals("1") || tempStr.startsWith("T") || tempStr.startsWith("t"))
					bUserLexicon = true;
			}
			if (null != (tempStr = attr.get(_langAttrModeSpeedQual)))
			{
				speedQualityCompromise = Integer.parseInt(tempStr);
			}
			if (null != (tempStr = attr.get(_langAttrModeSpeedMem)))
			{
				speedMemoryCompromise = Integer.parseInt(tempStr);
			}
			if (null != (tempStr = attr.get(_langAttrModeFakeDot)))
			{
				if (tempStr.equals("1") || tempStr.startsWith("T") || tempStr.startsWith("t"))
					bUseFakeDot = true;
			}
			if (null != (tempStr = attr.get(_langAttrModeDisableMLines)))
			{
				if (tempStr.equals("1") || tempStr.startsWith("T") || tempStr.startsWith("t"))
					bDisableMultipleLine = true;
			}
			if (null != (tempStr = attr.get(_langAttrDoubleSizePunct)))
			{
				if (tempStr.equals("1") || tempStr.startsWith("T") || tempStr.startsWith("t"))
					bDoubleSizePunct = true;
			}
			fs_bDisableMultipleLine = false;
			if (null != (tempStr = attr.get(_langAttrModeFullscreenDisableMLines)))
			{
				if (tempStr.equals("1") || tempStr.startsWith("T") || tempStr.startsWith("t"))
					fs_bDisableMultipleLine = true;
			}
			// Only the exact, case-sensitive value RTL enables right-to-left orientation.
			if (null != (tempStr = attr.get(_langAttrModeOrientation)))
			{
				if (tempStr.equals(LANG_FORMAT_ORIENTATION_RTL))
					bRTLOrientation = true;
			}
		}
		
		//getters
		
		public String getRefModeName() {return refModeName;}
		public Integer speedQualityCompromise() {return speedQualityCompromise;}
		public Integer speedMemoryCompromise() {return speedMemoryCompromise;}	
		public	boolean bDisableMultipleLine() {return bDisableMultipleLine;}
		public boolean isDefaultMode() {return isDefaultMode;}
		
		public ArrayList<IResource> resourceList() {return resourceList;}
		/**
		 * Returns the outer LangConfig's resDirList, so every mode returns the same shared list.
		 */
		public ArrayList<IResource> resourceDirectoryList() {return resDirList;}

		public	boolean bInkScroll() {return bInkScroll;}

		public	ArrayList<String> spaceCandList() {return spaceCandList;}
		public	ArrayList<String> inputTypeList() {return inputTypeList;}
		
		public float baselineRatio() {return baselineRatio;}
		public float midlineRatio() {return midlineRatio;}

		public int boxNbPort() {return boxNbPort;}
		public int boxNbLand() {return boxNbLand;}
		public int candidateMode() {return candidateMode;}

		public boolean bSmartSpace() {return bSmartSpace;}
		public boolean bShowMidLine() {return bShowMidLine;}
		public boolean bUserLexicon() {return bUserLexicon;}
		public boolean bDoubleSizePunct() {return bDoubleSizePunct;}
		public boolean bUseFakeDot() {return bUseFakeDot;}
		public boolean fs_bDisableMultipleLine() {return fs_bDisableMultipleLine;}
		public boolean isRTL() {return this.bRTLOrientation;}
	}
	
	
	/**
	 * Common view of a resource entry, used both for per-mode AddResource entries and for
	 * file-level AddResDir entries.
	 */
	public interface IResource
	{
		String name();
		boolean bSingleCandidate();
	}
	
	/**
	 * Built only by parseLangLine, which sets name; bSingleCandidate keeps its false default
	 * there.
	 */
	public class LangResource implements IResource
	{
		public boolean bSingleCandidate = false;		
		public String  name = null;

		public String name(){
			return name;
		}
		public boolean bSingleCandidate() {
			return bSingleCandidate;
		}
	}
	

	
	/**
	 * Returns the internal list itself, so any change the caller makes affects this object.
	 */
	public List<LangMode> getLangModes()
	{
		return modeList;
	}
	
	public List<IResource> getResourceDir()
	{
		return resDirList;
	}
	
	/**
	 * Handles one line according to _currentTag. Lines whose trimmed text starts with ; or # are
	 * skipped in every state, so they never end a block. Only a line of length zero ends a block;
	 * a whitespace-only line does not.
	 */
	private void
	parseLangLine(String line) 
	{
		// skip comments
		if (line.trim().startsWith(";") || line.trim().startsWith("#")) {
			return;
		}
		switch(_currentTag)
		{
		case LANG_TAG_NONE:
		{
			// Example: "Language-Name: English US" stores EnglishUS, since all spaces are removed
			// and any text after a second colon is dropped. The state then jumps straight to DIR,
			// and text must follow the colon.
			if(line.startsWith(_langTagName))
			{
				String temp[] = line.split(":");
				String value = temp[1];
				value = value.replace(" ", "");
				this.langName = value;
				_currentTag = LANG_TAG_DIR;
			}
		}
		break;
		case LANG_TAG_ROOT:
			{
				if(line.startsWith(_langTagMode))
				{
					// The separator must be a colon followed by a space: "Name: Text" starts a
					// mode named Text, while "Name:Text" is ignored.
					int separatorIndex = line.indexOf(": ");
					if(separatorIndex > 0) 
					{
						String value = line.substring(separatorIndex+2).trim();
						this.parsingLangMode = new LangMode(value);
						_currentTag = LANG_TAG_MODE;
						
						
					}

				}
			}
			break;
		case LANG_TAG_MODE:
			{
				// A blank line closes the mode: its typed fields are filled, the raw attr table is
				// emptied, and the state returns to ROOT to wait for the next Name: header.
				if( line.length() == 0) 
				{
					this.parsingLangMode.FillLangMode();
					this.parsingLangMode.attr.clear();
					this.modeList.add(this.parsingLangMode);
					this.parsingLangMode = null;
					_currentTag = LANG_TAG_ROOT;
				} 
				else if ( line.contains(_langAttrModeSpeedMem) || line.contains(_langAttrModeUserLexicon )) 
				{
				} 
				else if (line.contains(_langTagResource)) 
				{
					LangResource res = new LangResource();
					// Takes the text after the tag plus one separator character, which assumes the
					// tag starts the line: "AddResource dict.res" gives dict.res.
					res.name = line.substring(_langTagResource.length()+1).trim();
					if ( this.parsingLangMode != null)
					{
						this.parsingLangMode.resourceList.add(res);
					}
				}
				else if (line.contains(_langAttrResCandType)) 
				{
				} 
				else if (line.contains(_langTagSpaceCandidate)) 
				{
					// The character just after "space_candidate:" and one more is the separator.
					// Example: "space_candidate: ,a,b" splits on the comma and adds a and b,
					// because the first piece is the tag itself. split treats the separator as a
					// regular expression, so a regex metacharacter there changes the result.
					int idx = _langTagSpaceCandidate.length()+1;
					String sep = line.substring(idx, idx+1);
					String[] spaceCands = line.split(sep);
					for (int i=1; i < spaceCands.length; i++)
					{
						if ( this.parsingLangMode != null)
						{
							this.parsingLangMode.spaceCandList.add(spaceCands[i]);
						}
					}
				}
				else if (line.contains(_langTagInputType)) 
				{
					// Splits on single spaces and skips the first token: "Input_Type: text number"
					// adds text and number.
					String[] inputTypes = line.split(" ");
					for (int i=1; i < inputTypes.length; i++)
					{
						if ( this.parsingLangMode != null)
						{
							this.parsingLangMode.inputTypeList.add(inputTypes[i]);
						}
					}
				}
				else if (line.contains("Configuration-Script:")) 
				{
					// Configuration-Script: should be ignored
				}
				else // general attributes
				{
					// Takes the first two non-empty space-separated tokens as key and value and
					// ignores later tokens. Example: "baseline_ratio: 0.75" stores the key
					// baseline_ratio: with the value 0.75.
					String key = null;
					String value = null;

					for( String stringPart: line.split(" ")) 
					{
						if(stringPart.length() == 0) 
						{
							continue;
						}
					
						if(key == null) {
							key = stringPart;
						} 
						else {
							value = stringPart;
							break; 
						}
					}

					if ( this.parsingLangMode != null)
					{
						this.parsingLangMode.attr.put(key,value);
					}
				}
			}
			break;
			
		case LANG_TAG_DIR:
			{
				// An AddResDir value of "." names the directory after the language; otherwise only
				// the last path segment is kept, so "AddResDir res/latin" gives latin. The value
				// is read from just past the tag length, which assumes the tag starts the line.
				if(line.contains(_langTagResourceDir))
				{

					int valueIdx = line.indexOf(_langTagResourceDir);
					if(valueIdx >= 0)
					{
						LangResource res = new LangResource();
						String value = line.substring(_langTagResourceDir.length()+1).trim();
						
						if ( value.equals(".") )
						{
							res.name = langName;
						}
						else
						{
							res.name = value.substring(value.lastIndexOf("/")+1).trim();
						}
						
						resDirList.add(res);
					}				
				}
				else if(line.equals(""))
				{
					_currentTag = LANG_TAG_ROOT;
				}
			}
			break;
		}
	}

}
