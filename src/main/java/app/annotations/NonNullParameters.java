package app.annotations;

import javax.annotation.ParametersAreNonnullByDefault;

import markers.ParametersMarker;

/// 参数默认非空的空标记接口
@ParametersAreNonnullByDefault
@ParametersMarker
public interface NonNullParameters {
}
