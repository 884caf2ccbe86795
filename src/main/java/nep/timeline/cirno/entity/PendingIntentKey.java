/*
 * Wraps an object and reads its packageName and userId fields by reflection once, at construction,
 * exposing them through Lombok getters alongside the object itself.
 */
package nep.timeline.cirno.entity;

import lombok.Getter;
import nep.timeline.cirno.reflect.CakeReflection;

@Getter
public class PendingIntentKey {
    private final Object instance;
    private final String packageName;
    private final int userId;

    public PendingIntentKey(Object instance) {
        this.instance = instance;

        this.packageName = (String) CakeReflection.getObjectField(instance, "packageName");
        this.userId = CakeReflection.getIntField(instance, "userId");
    }
}
