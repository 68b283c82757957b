-- Vera Concierge plug-in for the Vera controller (luup).
-- Vera Concierge Server uploads this file and adds require("ConciergeServer") to the startup code.
-- It registers the request handler lr_ConciergeServer and hands each request on to the server whose
-- address the server keeps in the Server variable of urn:rts-services-com:serviceId:vcs on device 1:
--   /port_3480/data_request?id=lr_ConciergeServer&Path=Action&Serial=..&User=..&Action=..&Parameters=..
--   /port_3480/data_request?id=lr_ConciergeServer&Path=SmartHome&Serial=..&User=..&Intent=..&Data=..
--   /port_3480/data_request?id=lr_ConciergeServer&Path=Payload&Serial=..&User=..
--   /port_3480/data_request?id=lr_ConciergeServer&Path=Remote&Remote=..
-- Path picks the server's path; the other parameters are passed on as they came.

local VCS_SERVICE = "urn:rts-services-com:serviceId:vcs"
local PORT = 8998
local TYPES = { Action = "text/plain", SmartHome = "application/json", Payload = "application/json", Remote = "application/json" }

local function escape(s)
	return (string.gsub(tostring(s), "[^%w%-%._~]", function(c) return string.format("%%%02X", string.byte(c)) end))
end

function ConciergeServerRequest(lul_request, lul_parameters, lul_outputformat)
	local path = lul_parameters.Path or ""
	local ctype = TYPES[path]
	if ctype == nil then
		return "Unknown Path: " .. path, "text/plain"
	end
	local host = luup.variable_get(VCS_SERVICE, "Server", 1)
	if host == nil or host == "" then
		return "No Concierge Server address", "text/plain"
	end
	local query = {}
	for k, v in pairs(lul_parameters) do
		if k ~= "id" and k ~= "Path" then
			table.insert(query, escape(k) .. "=" .. escape(v))
		end
	end
	local url = "http://" .. host .. ":" .. PORT .. "/" .. path .. "?" .. table.concat(query, "&")
	local status, reply = luup.inet.wget(url, 60)
	if status ~= 0 then
		luup.log("ConciergeServer: " .. url .. " failed: " .. tostring(status))
		return "Concierge Server did not answer", "text/plain"
	end
	return reply, ctype
end

luup.register_handler("ConciergeServerRequest", "ConciergeServer")
