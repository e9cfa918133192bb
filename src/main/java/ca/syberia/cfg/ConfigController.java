package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfReader;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.fileupload.FileUploadBase;

/**
 * Wraps ConfigService to handle exceptions for apply, commit and config upload.  
 * All exceptions from ConfigService are caught and converted into an error 
 * response since ConfigController actions are expected to be initiated from 
 * the UI.  Therefore, the UI is expected to show the result of the commit action, 
 * whether it was an exception or successful.
 */
public class ConfigController {

        
    /**
     * Use this instead of a null to indicate the 'global' config service, even
     * if you need to store the value.
     */
    public static final InstrumentId GLOBAL_ID = null;

    /**
     * Transposes exceptions from underlying ConfigServices into responses for UI.
     *
     * @param id the instrument to proposes to
     * @param model the config changes to apply
     * @return all user messages about errors or warnings during apply
     */
    public ConfigResponseList doApply(InstrumentId id, RdfModel model) {
        ConfigResponseList response;
        try {
            // An empty model returns an error response without reaching the service.
            if (model.isEmpty()) {
                response = new ConfigResponseList();
                response.add(new ConfigResponse(
                    ConfigResponse.MessageType.ERROR,
                    ConfigResponse.ActivityType.PROPOSE,
                    null, "", "No changes to apply"));

            } else {
                response = findConfigServiceOrGlobalIfNull(id).apply(model);
            }
        } catch (ConfigResponseException e) {
            Log.error(this, 12,
                "Error during apply", e);
            // Failures are returned as responses, so callers always get a list back and never this
            // exception.
            response = e.getConfigResponses();
        }
        return response;
    }

    /**
     * Transposes exceptions from underlying ConfigService into responses for UI.
     *
     * @param id the instrument to proposes to
     * @return all user messages about errors or warnings during accept and commit
     */
    public ConfigResponseList doCommit(InstrumentId id) {
        ConfigResponseList response;
        try {
            response = findConfigServiceOrGlobalIfNull(id).commit();
        } catch (ConfigResponseException e) {
            Log.error(this, 15,
                "Error during commit", e);
            response = e.getConfigResponses();
        }
        return response;
    }

    /**
     * Transposes exceptions from underlying ConfigService into responses for UI.
     *
     * @param instrument the destination to propose to, or null if only 1 destination
     * @param reader the source of the configuration to submit
     * @return all user messages about errors or warnings during the upload
     */
    public ConfigResponseList doUpload(InstrumentId instrument, RdfReader reader) {
        ConfigResponseList response;
        Collection<InstrumentId> instruments = ConfigServiceFinder.getGlobal().getInstruments();
        // A missing instrument defaults to the only known one. With zero or several instruments,
        // it stays null and an error response is returned.
        if (instrument == null &&
            instruments.size() == 1) {
            instrument = instruments.iterator().next();
        }
        if (instrument == null) {
            response = createUploadErrorResponse("Must provide InstrumentId to upload to");
        } else {
            try {
                final InstrumentConfigService configService = ConfigServiceFinder.get(instrument);
                if (configService == null) {
                    response = createUploadErrorResponse(
                                   "Unknown instrumentId to upload to: " + instrument);
                } else {
                    response =
                        configService.applyEquivalentChanges(parse(instrument, reader));
                }
            } catch (ConfigResponseException e) {
                Log.warning(this, 17,
                            "Configuration upload failed", e);
                // When no responses are attached, a message is built from the cause. An upload
                // size limit gets its own message.
                if (e.getConfigResponses() == null) {
                    String message;
                    if (e.getCause() != null && e.getCause() instanceof FileUploadBase.SizeLimitExceededException) {
                        message =
                            "Upload failed because the file is too large to be a valid config file (" +
                            e.getCause().getMessage() + ")";
                    } else {
                        message = "Upload Failed: " + e.getMessage();
                    }
                    response = createUploadErrorResponse(message);
                } else {
                    response = e.getConfigResponses();
                }
            }
        }
        return response;
    }

    private ConfigResponseList createUploadErrorResponse(String message) {
        ConfigResponseList response = new ConfigResponseList();
        response.add(
            new ConfigResponse(
                ConfigResponse.MessageType.ERROR,
                ConfigResponse.ActivityType.PROPOSE,
                null, "", message));
        return response;
    }

    /**
     * Any read or parse failure, runtime ones included, becomes a ProposeException carrying one
     * error response for the instrument. The instrument must be non-null here, since its long
     * string is used.
     */
    private RdfModel parse(InstrumentId instrument, RdfReader reader) throws ProposeException {
        try {
            return reader.getTriples();
        } catch (IOException e) {
            Log.warning(this, 20,
                        "Cannot read submitted configuration", e);
            ConfigResponse response = new ConfigResponse(ConfigResponse.MessageType.ERROR,
                                                         ConfigResponse.ActivityType.PROPOSE, instrument, instrument.getLongString(),
                                                         e.getMessage());
            throw new ProposeException(response, e);
        } catch (Exception e) {
            // can be runtime exception
            Log.error(this, 21,
                      "Error parsing submitted configuration", e);
            ConfigResponse response = new ConfigResponse(ConfigResponse.MessageType.ERROR,
                                                         ConfigResponse.ActivityType.PROPOSE, instrument, instrument.getLongString(),
                                                         e.getMessage());
            throw new ProposeException(response, e);
        }
    }


    /**
     * Determines if the given instrument or group has uncommitted changes.
     *
     * @param instrument if null global configuration is checked, otherwise a
     * specific instrument configuration is checked
     * @return true if uncommitted configuration exists
     */
    public boolean getIsUncommitedChanges(InstrumentId instrument) {
        return findConfigServiceOrGlobalIfNull(instrument).isUncommitted();
    }

    /**
     * Null selects the global service. The result is whatever the finder returns for an unknown
     * id.
     */
    private ConfigService findConfigServiceOrGlobalIfNull(InstrumentId instrument) {
        ConfigService configService;
        if (instrument == null) {
            configService = ConfigServiceFinder.getGlobal();
        } else {
            configService = ConfigServiceFinder.get(instrument);
        }
        return configService;
    }
}
