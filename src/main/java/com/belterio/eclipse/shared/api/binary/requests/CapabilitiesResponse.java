package com.belterio.eclipse.shared.api.binary.requests;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The features enabled for the user, as raw names, and where that decision came from. Names
 * without a Capability constant are kept in the raw list and left out of getFeatures.
 */
public class CapabilitiesResponse {

    public enum Capability {
        BELTERIO_CHAT("belterio.chat"),
        PREVIEW_CAPABILITY("preview"),
        ALPHA("alpha");

        private final String featureName;

        Capability(String featureName) {
            this.featureName = featureName;
        }
    }

    public enum ExperimentSource {
        API,
        APIErrorResponse,
        Hardcoded,
        Unknown;

        /**
         * True when the features were decided by the server rather than by the binary's defaults.
         */
        public boolean isRemoteBased() {
            return this == API || this == APIErrorResponse;
        }
    }

    @SerializedName("enabled_features")
    private List<String> enabledFeatures;
    @SerializedName("experiment_source")
    private ExperimentSource experimentSource = ExperimentSource.Unknown;

    public Optional<List<String>> getRawFeatures() {
        return Optional.ofNullable(enabledFeatures);
    }

    public Optional<List<Capability>> getFeatures() {
        return getRawFeatures().map(features -> Arrays.stream(Capability.values())
            .filter(capability -> features.contains(capability.featureName))
            .collect(Collectors.toList()));
    }

    public ExperimentSource getExperimentSource() {
        return experimentSource;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CapabilitiesResponse)) {
            return false;
        }
        CapabilitiesResponse response = (CapabilitiesResponse) other;
        return Objects.equals(enabledFeatures, response.enabledFeatures) && experimentSource == response.experimentSource;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabledFeatures, experimentSource);
    }
}
