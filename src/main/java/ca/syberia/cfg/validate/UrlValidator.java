/*
 * Checks that a string is an http, https or file URL by handing a combined regular expression to
 * the string validator, and reports a fixed view resource for the editor.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.util.PlatformHelper;

public class UrlValidator extends StringValidator
{
    private static final String HTTP_URL_REGEX = "http(s)?://[\\S]+";
    /**
     * On Windows the file pattern also allows spaces after the slashes, for paths such as
     * file:/C:/Program Files/x; elsewhere it excludes whitespace.
     */
    private static final String FILE_URL_REGEX = (PlatformHelper.isWindows() ? "file:/+[\\S ]*" : "file:/+[\\S]*");
    private static final String URL_REGEX = "(" + HTTP_URL_REGEX + ")|(" + FILE_URL_REGEX + ")";
    
    private static final NmxField VIEW_URI = NmxFieldFactory.loadResource( "http://nmx.ca/validator/url/view" );

    public UrlValidator()
    {
        super( ConfigSchema.VALIDATOR_URL, URL_REGEX );
    }
    
    @Override
    public NmxField getViewUri()
    {
        return VIEW_URI;
    }
}
