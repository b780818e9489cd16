/*
 * Holds the settings for one mass-load run and checks its inputs. The constructors expand the
 * input path to a system-id URI and derive a matching error-file URI, placed either beside the
 * input or in the directory named by the ErrorReporterDir system property. They also raise commit
 * and error counts to at least 1, upper-case the schema name and, when a load directory is given,
 * require it to be an existing, readable, absolute directory. Other code reads the values through
 * getters, while the system id and root element name are supplied later through setters.
 * getMessage formats patterns from the MassLoaderProperty bundle for the constructors' exceptions,
 * and static helpers write a file, replace a substring and load a class.
 */
package com.ibm.wca.MassLoader;

import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import org.apache.xerces.util.URI;
import com.ibm.wcm.common.Debug;
import com.ibm.wcm.common.URIUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MassLoadEnv
{

    /* set in constructor */
    private boolean theLoadOnlyFlag        = false;
    private boolean theCreateOnlyFlag      = false;
    /**
     * Default water marks; setLowMark and setHighMark keep low no greater than high, so from these
     * defaults a low mark of 91 is refused.
     */
    private int     theLowMark             = 25;
    private int     theHighMark            = 90;
    private boolean theLoadFlag            = false;
    private boolean theSqlFlag             = false;
    private boolean theCADeleteFlag        = false;
    private boolean theDeleteFlag          = false;
    private String  theInfile              = null;
    private String  theLoadDirectory       = null;
    private String  theErrorFile           = null;
    private String  theDataSource          = null;
    private String  theUserId              = null;
    private String  theUserPwd             = null;
    private DbConnection theConnection     = null;
    /**
     * The constructors store at least 1 here and in theErrorMaximumCount, so callers may divide or
     * compare by them without a zero check.
     */
    private int     theCommitCount         = 0;
    private int     theErrorMaximumCount   = 0;
    /**
     * Read only through the isNoPrimaryDisposition methods: 0 answers skip, 1 insert and 2 fail,
     * and any other value makes all three return false.
     */
    private int     thePrimaryMissing      = 0;
    private String  theNewSystemURI;
    private String  theSchemaName          = null;
    private String  theCustomizerFileName  = null;
    /* set after construction */
    private String  theSystemId            = null;
    private String  theRootElementName     = null;
    
    /**
     * Loaded on the first getMessage call and reused for every later message from this instance.
     */
    private ResourceBundle theMassLoadEnvMessagesBundle = null;

    /**
     * Used to strip one trailing separator from the load directory before it is checked.
     */
    public static final String FILESEP = System.getProperty("file.separator");
    public static final String LINESEP = System.getProperty("line.separator");

    /* supplemental to the values in java/sql/Types and are not standard */
    public static final int AS400_GRAPHIC_TYPE = 95;
    public static final int AS400_VARGRAPHIC_TYPE = 96;
    public static final int AS400_BIGINT_TYPE = 19;

    public final static int DEFAULT_TIMEOUT = 30000;

    /**
     * MassLoadEnv constructor
     */
    public MassLoadEnv( String infile, String dataSource, 
                        String userId, String userPwd,
                        boolean loadFlag, boolean sqlFlag, boolean caDeleteFlag, boolean deleteFlag,
                        DbConnection connection, int commitCount, int errorMaximumCount,
                        int primaryMissing, String newSystemURI, String schemaName, 
                        String customizerFileName )
        throws Exception 
    {
        /* validate input file URI */
        String inFile     = new String();
        String errorFile  = new String();
        try
        {
            // expandSystemId must run first, because getErrorFileURI cuts off the first five
            // characters, the length of "file:", and so expects the expanded form.
            inFile = URIUtils.expandSystemId(infile);
            errorFile = getErrorFileURI(inFile);
            // Building a Xerces URI from the expanded input is the validity test: a malformed
            // value raises MalformedURIException, and the object itself is dropped at once.
            URI errorFileURI = new URI(inFile);
            errorFileURI = null;
        }
        catch ( URI.MalformedURIException ex )
        {
            // The message is formatted from the ErrorFormingURI pattern with the expanded input as
            // {0} and the parser's reason as {1}.
            Object[] messageArgs = { URIUtils.expandSystemId(infile), ex.getMessage() };
            throw new Exception(
                getMessage("ErrorFormingURI", messageArgs));
        }
        catch ( Exception ex)
        {
            // Other failures, such as the missing error-directory exception from getErrorFileURI,
            // reach the caller unchanged.
            throw ex;
        }

        /* valid file at this point */
        this.theInfile             = inFile;
        this.theErrorFile          = errorFile;
        this.theDataSource         = dataSource;
        this.theUserId             = userId;
        this.theUserPwd            = userPwd;
        this.theLoadFlag           = loadFlag;
        this.theSqlFlag            = sqlFlag;
        this.theCADeleteFlag       = caDeleteFlag;
        this.theDeleteFlag         = deleteFlag;
        this.theConnection         = connection;
        
        // A non-positive commit count becomes 1, e.g. 0 or -5 both store 1, while 200 stays 200.
        if ( commitCount <= 0)
        {
            this.theCommitCount = 1;
        }
        else
        {
            this.theCommitCount = commitCount;
        }
        
        // Same clamp for the error limit: 0 or a negative value stores 1.
        if ( errorMaximumCount <= 0)
        {
            this.theErrorMaximumCount = 1;
        }
        else
        {
            this.theErrorMaximumCount = errorMaximumCount;
        }
        
        this.thePrimaryMissing     = primaryMissing;
        this.theNewSystemURI       = newSystemURI;
        
        // A null schema stays null; otherwise "myschema" is stored as "MYSCHEMA".
        if (schemaName != null)
            this.theSchemaName     = schemaName.toUpperCase();
        else
            this.theSchemaName     = schemaName;
        
        this.theCustomizerFileName = customizerFileName;
    }
    
    /**
     * MassLoadEnv constructor
     */
    public MassLoadEnv( String infile, String dataSource, 
                        String userId, String userPwd,
                        boolean loadFlag, boolean sqlFlag, boolean caDeleteFlag, boolean deleteFlag,
                        DbConnection connection, int commitCount, int errorMaximumCount,
                        int primaryMissing, String newSystemURI, String schemaName, 
                        String customizerFileName, boolean createOnlyFlag, boolean loadOnlyFlag, 
                        String loadDirectory )
        throws Exception 
    {
        // In load-only mode the input file is not examined, so the URI and error-file steps are
        // skipped and theInfile and theErrorFile remain null.
        if (!loadOnlyFlag)
        {
            /* validate input file URI */
            String inFile     = new String();
            String errorFile  = new String();
            try
            {
                inFile = URIUtils.expandSystemId(infile);
                errorFile = getErrorFileURI(inFile);
                URI errorFileURI = new URI(inFile);
                errorFileURI = null;
            }
            catch ( URI.MalformedURIException ex )
            {
                Object[] messageArgs = { URIUtils.expandSystemId(infile), ex.getMessage() };
                throw new Exception(
                    getMessage("ErrorFormingURI", messageArgs));
            }
            catch ( Exception ex)
            {
                throw ex;
            }

            /* valid file at this point */
            this.theInfile             = inFile;
            this.theErrorFile          = errorFile;
        }
        
        this.theDataSource         = dataSource;
        this.theUserId             = userId;
        this.theUserPwd            = userPwd;
        this.theLoadFlag           = loadFlag;
        this.theSqlFlag            = sqlFlag;
        this.theCADeleteFlag       = caDeleteFlag;
        this.theDeleteFlag         = deleteFlag;
        this.theConnection         = connection;
        this.theCreateOnlyFlag     = createOnlyFlag;
        this.theLoadOnlyFlag       = loadOnlyFlag;
        this.theLoadDirectory      = loadDirectory;
        
        if ( commitCount <= 0)
        {
            this.theCommitCount = 1;
        }
        else
        {
            this.theCommitCount = commitCount;
        }
        
        if ( errorMaximumCount <= 0)
        {
            this.theErrorMaximumCount = 1;
        }
        else
        {
            this.theErrorMaximumCount = errorMaximumCount;
        }
        
        this.thePrimaryMissing     = primaryMissing;
        this.theNewSystemURI       = newSystemURI;
        
        if (schemaName != null)
            this.theSchemaName     = schemaName.toUpperCase();
        else
            this.theSchemaName     = schemaName;
        
        this.theCustomizerFileName = customizerFileName;
        
        // Runs last, after theLoadDirectory is assigned; an exception here aborts construction.
        if (this.theLoadDirectory != null)
            setValidatedInputDirectory();
        
    }
    
    /**
     * MassLoadEnv accessor
     */
    public int getLowMark()
    {
        return theLowMark;
    }
    
    /**
     * MassLoadEnv accessor
     */
    public int getHighMark()
    {
        return theHighMark;
    }
    
    /**
     * MassLoadEnv accessor
     */
    public boolean getLoadFlag()
    {
        return theLoadFlag;
    }    

    /**
     * MassLoadEnv accessor
     */
    public boolean getLoadOnlyFlag()
    {
        return theLoadOnlyFlag;
    }
    
    /**
     * MassLoadEnv accessor
     */
    public boolean getCreateOnlyFlag()
    {
        return theCreateOnlyFlag;
    }
    
    /**
     * MassLoadEnv accessor
     */
    public boolean getSqlFlag()
    {
        return theSqlFlag;
    }
    
    /**
     * MassLoadEnv accessor
     */
    public boolean getCADeleteFlag()
    {
        return theCADeleteFlag;
    }
    
    /**
     * MassLoadEnv accessor
     */
    public boolean getDeleteFlag()
    {
        return theDeleteFlag;
    }
    
    /**
     * MassLoadEnv accessor
     */
    public String getInfile()
    {
        return theInfile;
    }
        
    /** 
     * MassLoadEnv accessor
     */
    public String getErrorFile()
    {
        return theErrorFile;
    }
        
    /** 
     * MassLoadEnv accessor
     */
    public void setSystemIdURI( String uri)
    {
        theSystemId = uri;
    }
            
    /** 
     * Strips a trailing separator from the load directory and checks
     * that it exists, is a readable directory and is an absolute path
     */
    private void setValidatedInputDirectory()
        throws Exception
    {
        File inputLoadDirectory = null;
        
        // Only one trailing separator is removed, e.g. "/data/load/" becomes "/data/load". The
        // trimmed value is stored back into the field, so getLoadDirectory returns it.
        if (theLoadDirectory.endsWith(FILESEP))
        {
            theLoadDirectory = theLoadDirectory.substring(0, theLoadDirectory.length()-1);
            
            inputLoadDirectory = new File(theLoadDirectory);
        }
        else
            inputLoadDirectory = new File(theLoadDirectory);
            
        // The checks run in this order and the first failure throws. Each message carries the
        // trimmed path, so a missing directory is reported before any other problem.
        if ( !inputLoadDirectory.exists() )
        {
            Object[] messageArgs = { theLoadDirectory };
            throw new Exception( getMessage( "ErrorFileDoesNotExists", messageArgs ) );
        }
        else if ( !inputLoadDirectory.isDirectory() )
        {
            Object[] messageArgs = { theLoadDirectory };
            throw new Exception( getMessage( "ErrorFileNotDirectory", messageArgs ) );
        }
        else if ( !inputLoadDirectory.canRead() )
        {
            Object[] messageArgs = { theLoadDirectory };
            throw new Exception( getMessage( "ErrorFileCantRead", messageArgs ) );
        }
        
        else if ( !inputLoadDirectory.isAbsolute() )
        {
            // Absoluteness is tested last, so a relative path that exists and is readable is still
            // rejected here.
            Object[] messageArgs = { theLoadDirectory };
            throw new Exception( getMessage( "ErrorFileNotAbsolutePath", messageArgs ) );
        }
        
    }
    
    /** 
     * MassLoadEnv accessor
     */    
    public String getSystemIdURI()
    {
        return theSystemId;
    }
    
    /** 
     * MassLoadEnv accessor
     */    
    public void setRootElementName( String rootElementName)
    {
        theRootElementName = rootElementName;
    }
        
    /** 
     * MassLoadEnv accessor
     */    
    public String getRootElementName()
    {
        return theRootElementName;
    }
    
    /** 
     * MassLoadEnv accessor
     */    
    public String getDataSource()
    {
        return theDataSource;
    }
    
    /** 
     * MassLoadEnv accessor
     */    
    public String getUserId()
    {
        return theUserId;
    }
    
    /** 
     * MassLoadEnv accessor
     */    
    public String getUserPwd()
    {
        return theUserPwd;
    }
    
    /** 
     * MassLoadEnv accessor
     */    
    public DbConnection getConnection()
    {
        return theConnection;
    }
    
    /** 
     * MassLoadEnv accessor
     */    
    public int getCommitCount()
    {
        return theCommitCount;
    }
        
    /** 
     * MassLoadEnv accessor
     */    
    public int getErrorMaximumCount()
    {
        return theErrorMaximumCount;
    }
    
    /** 
     * MassLoadEnv accessor
     */    
    public boolean isNoPrimaryDispositionSkip()
    {
        if ( thePrimaryMissing == 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
        
    /** 
     * MassLoadEnv accessor
     */    
    public boolean isNoPrimaryDispositionInsert()
    {
        if ( thePrimaryMissing == 1 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
        
    /** 
     * MassLoadEnv accessor
     */    
    public boolean isNoPrimaryDispositionFail()
    {
        if ( thePrimaryMissing == 2 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
        
    /** 
     * MassLoadEnv accessor
     */    
    public String getNewSystemURI()
    {
        return theNewSystemURI;
    }
        
    /** 
     * MassLoadEnv accessor
     */    
    public String getSchemaName()
    {
        return theSchemaName;
    }
        
    /** 
     * MassLoadEnv accessor
     */    
    public String getLoadDirectory()
    {
        return theLoadDirectory;
    }
        
    /** 
     * MassLoadEnv accessor
     */    
    public String getCustomizerFileName()
    {
        return theCustomizerFileName;
    }
        
    /** 
     * Formats a message from the MassLoader resource bundle
     */    
    public String getMessage(String messageID, Object[] messageArgs) 
    {
      // The bundle is looked up once for the default locale. An unknown messageID makes getString
      // throw MissingResourceException.
      if ( theMassLoadEnvMessagesBundle == null )
      {
        theMassLoadEnvMessagesBundle = ResourceBundle.getBundle("com.ibm.wca.MassLoader.MassLoaderProperty");
      }
      
      // MessageFormat fills {0}, {1} and so on from messageArgs by position; a null array leaves
      // the placeholders in the text.
      MessageFormat formatter = new MessageFormat( theMassLoadEnvMessagesBundle.getString(messageID));
      return formatter.format(messageArgs);
    }
    
    /** 
     * MassLoadEnv accessor
     */    
    public void setLowMark( int theLowMark ) throws Exception
    {
        // Compares with the current high mark, so raising both marks must begin with setHighMark:
        // from 25/90, setting low to 95 first fails. Equal marks are accepted.
        if ( theLowMark > theHighMark )
        {
            // An ErrorMessage is created with the rejected and current marks, then a plain
            // Exception is thrown and the field keeps its old value.
            new ErrorMessage( getClass(), "MassLoadEnv::setLowMark", "BadLowWaterMark", 
                              "com.ibm.wca.MassLoader.MassLoaderProperty",
                              new Object[] { new Integer(theLowMark), new Integer(theHighMark) } );
            throw new Exception();
        }
        this.theLowMark = theLowMark;
    }
    
    public void setHighMark( int theHighMark ) throws Exception
    {
        // Mirror of setLowMark: lowering both marks must begin with setLowMark, e.g. from 25/90,
        // setting high to 20 first fails.
        if ( theHighMark < theLowMark )
        {
            new ErrorMessage( getClass(), "MassLoadEnv::setHighMark", "BadHighWaterMark", 
                              "com.ibm.wca.MassLoader.MassLoaderProperty",
                              new Object[] { new Integer(theHighMark), new Integer(theLowMark) } );
            throw new Exception();
        }
        this.theHighMark = theHighMark;
    }
    
    
    /** 
     * Used to generate the name of an error message file for the
     * current input file
     */    
    private String getErrorFileURI(String infile) throws Exception
    {
        Debug.print(new StringBuffer().append("getErrorFileURI( ").append(infile).append(" )").toString());
        String errDirPath = "";
        String errDir  = "";
        String errFile = "";
        String parent  = "";
        URI    errFileURI;

        // Drops the leading "file:" so java.io.File sees a plain path whose name and parent can be
        // read.
        File   inFile       = new File(infile.substring("file:".length()));
        String baseName     = inFile.getName();
        String fullBaseName = "";

        // Example: "file:/d/in/orders.xml" gives "orders.error.xml", while "orders.txt" gives
        // "orders.txt.error".
        if (baseName.endsWith(".xml"))
        {
            baseName = baseName.substring(0, baseName.length()-4);
            fullBaseName = new StringBuffer().append(baseName).append(".error.xml").toString();
        }
        else
            fullBaseName = new StringBuffer().append(baseName).append(".error").toString();

        // When the ErrorReporterDir property is set, the error file goes into that directory,
        // which must already exist. Otherwise it sits beside the input file.
        if ((errDir = System.getProperty("com.ibm.wcm.ErrorReporterDir")) != null)
        {
            Debug.print(new StringBuffer().append("errDir: ").append(errDir).toString());
            errDirPath = new StringBuffer().append(errDir).append(System.getProperty("file.separator")).append(fullBaseName).toString();
            File errDirectory = new File(errDir);
            if (!errDirectory.exists())
            {
                Debug.print("errDirPath does not exist.... ");
                Object[] arguments = {errDirPath};
                // This message is built as plain text rather than taken from the bundle, and the
                // constructor rethrows it unchanged.
                throw new Exception(new StringBuffer().append("PathNotExistException: ").append(errDirPath).toString());
            }
        }
        else
        {
            parent = inFile.getParent();
            Debug.print(new StringBuffer().append("Parent: ").append(parent).toString());
            if (parent != null)
            {
                errDirPath = new StringBuffer().append(inFile.getParent()).append(System.getProperty("file.separator")).append(fullBaseName).toString();
            }
            else
            {
                // An input with no parent directory gives just the error file's own name.
                errDirPath = fullBaseName;
            }
        }

        Debug.print(new StringBuffer().append("errFile: ").append(errDirPath).toString());

        String makeErrFileURI = "";
        try
        {
            errFile = errDirPath;
            // The path is expanded to system-id form and parsed as a URI only to check it; the
            // expanded string is what the method returns.
            errFile = URIUtils.expandSystemId(errFile);
            makeErrFileURI = errFile;
            errFileURI = new URI(makeErrFileURI);
            errFile = null;
            errFileURI = null;
        }
        catch (URI.MalformedURIException muex)
        {
            Object[] messageArgs = { URIUtils.expandSystemId(makeErrFileURI), muex.getMessage() };
            throw new Exception(
                getMessage("ErrorFormingURI", messageArgs));
        }
        catch (Exception ex)
        {
            // Any other failure is rewrapped with the generic Exception pattern, so callers see
            // only its message and not its original type.
            Object[] messageArgs = { ex.getMessage() };
            throw new Exception(
                getMessage("Exception", messageArgs));
        }
        Debug.print(new StringBuffer().append("ErrorFileURIString: ").append(makeErrFileURI).toString());
        return makeErrFileURI;
    }

    public static boolean writeFile(String filename, String fileDataIn)
    {
        // Reports failure through the return value rather than an exception. An IOException
        // creates an ErrorMessage keyed ErrorFromLoadOnly with the file name and gives false.
        boolean success = true;
        FileWriter textFile;

        try
        {
            // FileWriter replaces any existing file of that name and writes with the platform's
            // default encoding.
            textFile = new FileWriter(filename);
            textFile.write(fileDataIn);
            textFile.close();
        }
        catch (java.io.IOException fileError)
        {
            new ErrorMessage( 
                MassLoadEnv.class, "MassLoadEnv::writeFile", "ErrorFromLoadOnly",
                "com.ibm.wca.MassLoader.MassLoaderProperty",
                new Object[] { filename } );
            success = false;
        }
        return success;
    }

    public static String replaceSubstring(String originalString, String oldSubstring, String newSubstring)
    {
        String returnValue  = originalString;
        String part1        = "";
        String part2        = "";
        int indexOfOldValue = 0;
        int endIndexOfOldValue   = 0;

        // Only the last occurrence is replaced: ("a-b-c", "-", "+") gives "a-b+c". With no
        // occurrence or a null replacement, the original string comes back unchanged.
        indexOfOldValue = originalString.lastIndexOf(oldSubstring);
        endIndexOfOldValue  = indexOfOldValue + oldSubstring.length();
        if ((indexOfOldValue > -1) && (newSubstring != null))
        {
            part1 = originalString.substring(0, indexOfOldValue);
            part2 = originalString.substring(endIndexOfOldValue);

            returnValue = new StringBuffer().append(part1).append(newSubstring).append(part2).toString();
        }
        return returnValue;
    }

    static Class loadClass(String name)
    {
        try
        {
            // A missing class becomes NoClassDefFoundError, an unchecked error, so callers need no
            // catch clause.
            return java.lang.Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
