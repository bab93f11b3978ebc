/*
 * Exposes a latitude/longitude pair to Kahlua Lua scripts as the script class "Coordinate".
 * register declares the class, its two field names and a "new" factory, and calls commitClass
 * last. Scripts then read the fields through lookupSpecial and write them through handleDoubleSet,
 * and any other name is passed to ScriptModule.
 */
package com.jallador.m2active.client.android.d.markers;

import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

public class Coordinate extends ScriptModule {
    public double latitude;
    public double longitude;

    public static final void register() {
        registerClass("Coordinate", Coordinate.class);
        registerName("longitude");
        registerName("latitude");
        
        defineFunction("new", new CoordinateFactory());

        commitClass();
    }

    @Override
    protected String getModuleName() {
        return "Coordinate";
    }

    @Override
    protected boolean handleDoubleSet(String name, double value) {
        // Returns true when the name is one of the two fields; for any other name it returns
        // whatever the superclass reports.
        boolean rc = true;

        if("latitude" == name) {
            this.latitude = value;
        } else if("longitude"==name) {
            this.longitude = value;
        } else {
            rc = super.handleDoubleSet(name, value);
        }
        return rc;
    }

    @Override
    protected Object lookupSpecial(String name) {
        if("latitude" == name) {
            // Field values are handed back boxed as Double.
            return new Double(this.latitude);
        } else if("longitude" == name) {
            return new Double(this.longitude);
        } else {
            return super.lookupSpecial(name);
        }
    }

    private static final class CoordinateFactory implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int count) {
            // Exactly two arguments are required; a non-Double argument fails with
            // ClassCastException, and a null one with NullPointerException on unboxing.
            if(2 != count)
                throw new ArgumentCountException(2, count, "latitude, longtitude");
            
            Double latitude = (Double) args.get(0);
            Double longitude = (Double) args.get(1);
            
            Coordinate coordinate = new Coordinate();
            coordinate.latitude = latitude;
            coordinate.longitude = longitude;

            args.push(coordinate);

            // Returns 1, the number of values pushed onto the call frame as results.
            return 1;
        }
        
    }
}
