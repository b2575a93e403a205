// Stand-in for the DBT SDK's audio-location callback (obfuscated as dbt.a.a): a(Exception) on failure, a(List) on success.
package com.faithcomesbyhearing.dbt.a;

import com.faithcomesbyhearing.dbt.model.AudioLocation;

import java.util.List;

public interface a {
    void a(Exception e);

    void a(List<AudioLocation> locations);
}
